/*
 * Wraps one ChartData instance and hands it back unchanged through its getter.
 */
package pl.valsavio.mojlicznik.api;

import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;

public class ChartDataForSimulator {

  ChartData chartData;

  public ChartDataForSimulator(ChartData chartData) {
    this.chartData = chartData;
  }

  public ChartData getChartData() {
    return chartData;
  }
}
