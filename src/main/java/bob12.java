/**
 * Carries one text event value; ng keeps a shared instance.
 */
public class bob12 extends bob {
    public String value;
}
