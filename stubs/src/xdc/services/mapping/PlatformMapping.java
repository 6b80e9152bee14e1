/*
 * Stand-in for the XDC platform mapping service, which can't be had here: see Mapping for the file.
 */
package xdc.services.mapping;

import java.util.Collection;
import java.util.Map;

public class PlatformMapping extends Mapping {

    /**
     * Returns, in file order, the platform of every entry that applies to the filter.
     */
    public Collection<String> getPlatforms(Map<String, String> filter) {
        return select(filter, "platform");
    }
}
