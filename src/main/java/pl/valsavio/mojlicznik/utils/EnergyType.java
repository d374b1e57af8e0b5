/*
 * Lists the meter energy quantities, each with a short code, an identifier, a unit and a label
 * resource. Lookups map an identifier string or a displayed label back to a constant. The first
 * six carry OBIS codes, and the two aggregate entries carry plain identifiers instead.
 */
package pl.valsavio.mojlicznik.utils;

import android.content.Context;

import java.util.Objects;

import pl.valsavio.mojlicznik.R;

public enum EnergyType {

    POBRANA_A_PLUS("A+", "1-0:1.8.0*255", "kWh", R.string.taken),
    ODDANA_A_MINUS("A-", "1-0:2.8.0*255", "kWh", R.string.given),
    BIERNA_RI_PLUS("Ri+", "1-0:5.8.0*255", "kvarh", R.string.reactive_power_ri_plus),
    BIERNA_RI_MINUS("Ri-","1-0:7.8.0*255","kvarh", R.string.reactive_power_ri_minus ),
    BIERNA_RC_PLUS("Rc+","1-0:6.8.0*255", "kvarh", R.string.reactive_power_rc_plus ),
    BIERNA_RC_MINUS("Rc-", "1-0:8.8.0*255","kvarh", R.string.reactive_power_rc_minus),

    BILANS_A_PLUS_A_MINUS("Prosument","BP","kWh", R.string.balance),
    WYTWORZONA_ODDANA("Wytwórca", "WytworzonaOddana", "kWh", R.string.given_and_taken);

    private static final String UNIT_KWH = "kWh";
    private static final String UNIT_KVARH = "kvarh";
    public final String shortCode;
    public final String obis;
    public final String energyUnit;
    public final int textRes;

    EnergyType(String shortCode, String obis, String energyUnit, int textRes) {
        this.shortCode = shortCode;
        this.obis = obis;
        this.energyUnit = energyUnit;
        this.textRes = textRes;
    }

    /**
     * Linear scan in declaration order. For example "1-0:2.8.0*255" gives ODDANA_A_MINUS. Any
     * unknown text, and null, gives null, because no constant has a null obis.
     */
    public static EnergyType findObjectFromObisText(String obisText){
        for(EnergyType type : EnergyType.values()){
            if (Objects.equals(type.obis,obisText)){
                return type;
            }
        }
        return null;
    }

    /**
     * Compares against the string the context resolves for each textRes, so the match depends on
     * the current locale. An unmatched or null label returns null, and if two labels resolved to
     * the same text the earlier constant would win.
     */
    public static EnergyType findObjectFromTextRes(Context context, String label){
        for(EnergyType type : EnergyType.values()){
            if (context.getString(type.textRes).equals(label)){
                return type;
            }
        }
        return null;
    }

}
