/**
 * Carries one number as an event value; ng keeps a shared instance.
 */
public class bob10 extends bob {
    public double value;
}
