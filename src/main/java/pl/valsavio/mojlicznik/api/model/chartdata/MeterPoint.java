package pl.valsavio.mojlicznik.api.model.chartdata;

/**
 * Element type of Response.meterPoints; the client reads none of its fields.
 */
public class MeterPoint {
}
