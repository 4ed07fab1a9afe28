import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class rm {
    public URL base;
    private Hashtable resources=new Hashtable();

    public rm(URL base) {
        this.base=base;
    }

    /* The resource of that name relative to the base, read once and kept; null when there is none. */
    public res get(String name) {
        // Only successful reads are kept, so a missing name is fetched again on every call.
        res resource=(res)resources.get(name);
        if (resource!=null) {
            return resource;
        }
        // The name is resolved against base as a relative URL.
        try (InputStream inputStream=new URL(base,name).openStream()) {
            resource=new res(inputStream.readAllBytes());
        }
        catch (IOException exception) {
            return null;
        }
        resources.put(name,resource);
        return resource;
    }
}
