package pl.valsavio.mojlicznik.api.model.chartdata;

/**
 * Element type of Response.meterObjects; the client reads none of its fields.
 */
public class MeterObject {
}
