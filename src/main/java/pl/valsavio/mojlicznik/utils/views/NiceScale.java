/*
 * Computes evenly spaced "nice" axis bounds and tick spacing for a chart from a minimum and
 * maximum data point. The constructor, setMaxTicks and setMinMaxPoints each store their inputs and
 * rerun calculate, so the cached niceMin, niceMax and tickSpacing always match the latest inputs.
 * calculate rounds the data span to a 1, 2, 5 or 10 times power-of-ten value with niceNum, divides
 * it into maxTicks minus one steps, and snaps both ends outward to multiples of that step. The
 * getters round to eight places and strip trailing zeros to remove floating-point noise such as
 * 0.30000000000000004.
 */
package pl.valsavio.mojlicznik.utils.views;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class NiceScale
{
    /**
     * Number of tick marks including both ends, so the span is split into maxTicks minus one
     * intervals.
     */
    private double maxTicks  = 10;
    private double tickSpacing;
    private double range;
    private double niceMin;
    private double niceMax;
    private double minPoint;
    private double maxPoint;

    public NiceScale(float minPoint, double maxPoint)
    {
        this.minPoint = minPoint;
        this.maxPoint = maxPoint;
        calculate();
    }

    static double round(double value, int places) {

        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    public void setMaxTicks(double maxTicks)
    {
        this.maxTicks = maxTicks;
        calculate();
    }

    /**
     * Rounds to eight places, then strips trailing zeros; "10.0" becomes "10.", which parseDouble
     * still reads as 10.0.
     */
    public double getNiceMin()
    {
        String niceMinStr = String.valueOf(round(niceMin, 8));
        return Double.parseDouble(StringUtils.stripEnd(niceMinStr, "0"));
    }

    public double getMaxPoint() {
        return maxPoint;
    }

    public double getNiceMax()
    {
        String niceMaxStr = String.valueOf(round(niceMax, 8));
        return Double.parseDouble(StringUtils.stripEnd(niceMaxStr, "0"));
    }

    /**
     * Total axis span from niceMin to niceMax, e.g. niceMin -20 and niceMax 40 give 60.
     */
    public double getMinMaxDifference() {
        return getNiceMax()+Math.abs(getNiceMin());
    }

    public double getTickSpacing()
    {
        double tickSpacedPartial = round(tickSpacing, 8);
        String numberStr = String.valueOf(tickSpacedPartial);
        return Double.parseDouble(StringUtils.stripEnd(numberStr, "0"));
    }

    void setMinMaxPoints(float minPoint, double maxPoint)
    {
        this.minPoint = minPoint;
        this.maxPoint = maxPoint;
        calculate();
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage: niceMin -20 and niceMax 40 give 20/60,
     * about 0.333.
     */
    public float getPercentageOfNegativeValue(){
        double percentage = 100.0f*Math.abs(niceMin)/(Math.abs(niceMin)+niceMax);
        return (float) (percentage)/100;
    }



    /**
     * Example with min 0, max 95 and 10 ticks: range is niceNum(95) = 100, tickSpacing is
     * niceNum(100/9 ≈ 11.1, rounded) = 10, niceMin 0, niceMax ceil(9.5)*10 = 100.
     */
    private void calculate()
    {
        range = niceNum(Math.abs(maxPoint - minPoint), false);
        tickSpacing = niceNum(range / (maxTicks - 1), true);
        // When either point is negative the minimum is stretched by 1.5 before snapping; min -12,
        // max 40 and spacing 10 give floor(-1.8)*10 = -20.
        if(minPoint < 0 || maxPoint < 0) {
            niceMin = Math.floor(minPoint * 1.5 / tickSpacing) * tickSpacing;
        } else {
            niceMin = Math.floor(minPoint / tickSpacing) * tickSpacing;
        }
        niceMax = Math.ceil(maxPoint / tickSpacing) * tickSpacing;
    }

    /**
     * Splits localRange into fraction times ten to the exponent, e.g. 52 becomes 5.2 and exponent
     * 1, and replaces the fraction with 1, 2, 5 or 10.
     */
    private double niceNum(double localRange, boolean round)
    {
        double exponent; /** exponent of localRange */
        double fraction; /** fractional part of localRange */
        double niceFraction; /** nice, rounded fraction */

        // Both values are cast to float, so the fraction is compared at float precision.
        exponent = (float)Math.floor(Math.log10(localRange));
        fraction = (float)(localRange / Math.pow(10, exponent));

        // Rounding mode picks the nearest nice value, e.g. 1.11 becomes 1; the other branch picks
        // the smallest nice value not below the fraction, e.g. 5.2 becomes 10.
        if (round)
        {
            if (fraction <= 1.5)
            {
                niceFraction = 1;
            }
            else if (fraction <= 3)
            {
                niceFraction = 2;
            }
            else if (fraction <= 7)
            {
                niceFraction = 5;
            }
            else
            {
                niceFraction = 10;
            }
        }
        else
        {
            if (fraction <= 1)
            {
                niceFraction = 1;
            }
            else if (fraction <= 2)
            {
                niceFraction = 2;
            }
            else if (fraction <= 5)
            {
                niceFraction = 5;
            }
            else
            {
                niceFraction = 10;
            }
        }

        return niceFraction * Math.pow(10, exponent);
    }
}
