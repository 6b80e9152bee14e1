/*
 * Stand-in for the XDC target mapping service, which can't be had here: see Mapping for the file.
 */
package xdc.services.mapping;

import java.util.List;
import java.util.Map;

public class TargetMapping extends Mapping {

    /**
     * Returns the target of the first rule that applies to the properties, or null.
     */
    public String getTarget(Map<String, String> props) {
        List<String> targets = select(props, "target");
        return targets.isEmpty() ? null : targets.get(0);
    }
}
