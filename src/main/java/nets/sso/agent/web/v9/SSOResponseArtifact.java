/*
 * Holds a map of values passed in at construction; getValues returns that same map reference.
 */
package nets.sso.agent.web.v9;

import java.util.Map;

public class SSOResponseArtifact
{
    Map <String, String> values;
    public SSOResponseArtifact(Map <String, String> values)
    {
        this.values = values;
    }

    public Map <String, String> getValues()
    {
        return values;
    }
}
