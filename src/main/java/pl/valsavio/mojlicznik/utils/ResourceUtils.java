/*
 * Reads string-to-string maps from XML resources with a pull parser and serves lookups from a
 * lazily loaded error-text map. getValueFor parses the api_errors resource once into a static
 * cache and then answers from it.
 */
package pl.valsavio.mojlicznik.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.valsavio.mojlicznik.R;

public class ResourceUtils {

    static Map<String,String> hashMapResource;

    /**
     * Walks the events in order. A map tag creates the map, an entry start tag records the key,
     * the text inside becomes the value, and the entry end tag stores the pair. For example, a
     * linked map holding entry key "a" with text "x" yields {a=x} in insertion order. An entry
     * before any map tag is dropped, and a second map tag starts a new map. Any exception returns
     * null.
     */
    public static Map<String, String> getHashMapResource(Context context, int hashMapResId) {
        XmlResourceParser parser = context.getResources().getXml(hashMapResId);

        try
        {
            Map<String, String> map = null;
            int eventType = parser.getEventType();

            String currentKey = null;
            String currentValue = null;

            while (eventType != XmlPullParser.END_DOCUMENT){

                if(eventType == XmlPullParser.START_DOCUMENT) {
                    Log.d("utils","Start document");
                }
                else if (eventType == XmlPullParser.START_TAG) {
                    if(parser.getName().equals("map")){
                        // linked="true" gives a LinkedHashMap that keeps file order, and a missing
                        // or false attribute gives a HashMap.
                        boolean linked = parser.getAttributeBooleanValue(null,"linked",false);
                        if(linked) {
                            map = new LinkedHashMap<String, String>();
                        } else {
                            map = new HashMap<String, String>();
                        }
                    } else if (parser.getName().equals("entry")){
                        currentKey = parser.getAttributeValue(null,"key");
                        // One entry without a key makes the whole result null, not just that
                        // entry.
                        if (null == currentKey){
                            parser.close();
                            return null;
                        }
                    }
                    // go to next part
                } else if(eventType == XmlPullParser.END_TAG) {
                    if(parser.getName().equals("entry")) {
                        // An entry with no text is stored with a null value, since currentValue
                        // stays null.
                        if(map != null)
                            map.put(currentKey, currentValue);
                        currentKey = null;
                        currentValue = null;
                    }
                } else if(eventType == XmlPullParser.TEXT) {
                    // Text is kept only between an entry's start and end tags, so whitespace
                    // elsewhere is ignored.
                    if(currentKey != null)
                        currentValue = parser.getText();
                }
                eventType = parser.next();
            }
            return map;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        } finally {
            parser.close();
        }
    }

    /**
     * Returns the mapped text, or the key itself when it has no mapping.
     */
    public static String getValueFor(Context context, String key){
        // A null or empty cache triggers a reparse, so a failed load is retried on the next call.
        if(hashMapResource == null || hashMapResource.isEmpty()){
            hashMapResource = getHashMapResource(context, R.xml.api_errors);
        }

        if(hashMapResource != null && hashMapResource.containsKey(key)){
            return hashMapResource.get(key);
        } else {
            return key;
        }
    }
}
