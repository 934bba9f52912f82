// Stand-in for the host runtime: a loaded version of a configuration, a shared memory object.
package com.kabira.platform.switchconfig;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;

/**
 * A configuration version, found by key ByVersionGroupKindId on its name, version and type.
 */
public class Version extends ManagedObject {

    private static final int ACTIVE_SLOT = 3;

    static {
        new TypeDescriptor(Version.class.getName())
                .addField("groupId", String.class)
                .addField("versionId", String.class)
                .addField("groupKindId", String.class)
                .addField("active", Boolean.class)
                .addKey("ByVersionGroupKindId", true, "groupId", "versionId", "groupKindId")
                .define();
    }

    /**
     * Records an inactive version.
     */
    public Version(String groupId, String versionId, String groupKindId) {
        super(Version.class.getName());
        byte[] objRef = getObjectReference(this);
        NativeRuntime.setReference(groupId, objRef, 0);
        NativeRuntime.setReference(versionId, objRef, 1);
        NativeRuntime.setReference(groupKindId, objRef, 2);
        NativeRuntime.setBoolean(false, objRef, ACTIVE_SLOT);
        NativeRuntime.completeSMObject(objRef);
    }

    /**
     * @return the version found by key ByVersionGroupKindId, locked in the mode given, or null.
     */
    public static Version find(String groupId, String versionId, String groupKindId, LockMode lockMode) {
        KeyQuery<Version> query = new KeyManager<Version>().createKeyQuery(Version.class, "ByVersionGroupKindId");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("groupId", groupId);
        values.add("versionId", versionId);
        values.add("groupKindId", groupKindId);
        query.defineQuery(values);
        return query.getSingleResult(lockMode);
    }

    public boolean isActive() {
        return NativeRuntime.getBooleanRef(getObjectReference(this), ACTIVE_SLOT);
    }

    public void setActive(boolean active) {
        NativeRuntime.setBoolean(active, getObjectReference(this), ACTIVE_SLOT);
    }
}
