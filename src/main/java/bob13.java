/**
 * Carries a two-number point as an event value; ng keeps one.
 */
public class bob13 extends bob {
    public double x;
    public double y;
}
