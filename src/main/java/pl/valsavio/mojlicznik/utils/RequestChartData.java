/*
 * Pairs a string map with a flag saying whether the request serves the simulator. The map is
 * stored and returned as given, so callers share one instance.
 */
package pl.valsavio.mojlicznik.utils;

import java.util.HashMap;

public class RequestChartData {
    HashMap<String, String> hashMap = null;
    boolean forSimulator = false;

    public RequestChartData(HashMap<String, String> hashMap, boolean forSimulator) {
        this.hashMap = hashMap;
        this.forSimulator = forSimulator;
    }

    public HashMap<String, String> getHashMap() {
        return hashMap;
    }
    public boolean isForSimulator() {
        return forSimulator;
    }
}
