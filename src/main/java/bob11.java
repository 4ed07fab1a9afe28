/**
 * Carries one true-or-false event value; ng keeps a shared instance.
 */
public class bob11 extends bob {
    public boolean value;
}
