/**
 * Carries one colour as an event value; ng keeps a shared instance.
 */
public class bob14 extends bob {
    public int color;
}
