// Stand-in for the host's configuration system: a plug-in that adds schema resources, found
// through java.util.ServiceLoader.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

public interface SchemaInfoProvider {

    /**
     * @return the class path resources of the schemas this plug-in adds.
     */
    Set<String> getSchemaResourcePaths();
}
