// Example: does the host's part and no more. It defines a query table type in the runtime
// stand-in, generates and loads the table's store configuration, then drives the adapter that the
// activation created the way the runtime would.
package com.tibco.ep.dtm.store.file.querytable.example;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.switchadmin.Configuration;
import com.kabira.platform.switchconfig.Version;
import com.kabira.store.KeyField;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.querytable.QueryTableConfigHelper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class QueryTableStoreExample {

    /**
     * The store writes these constants by ordinal, so reordering them changes what existing rows
     * mean when they are loaded.
     */
    enum Status { OPEN, SHIPPED, CLOSED }

    private static final String TYPE = "app.orders";
    /**
     * Fields take slots in the order added, so code is slot 0, quantity slot 3 and status slot 9,
     * the indexes main later writes by number. ByCodeLine is the first unique key and becomes the
     * identity key whose fields lead the table's columns; ByCustomer is non-unique and serves
     * loads that can return several rows.
     */
    private static final TypeDescriptor ORDERS = new TypeDescriptor(TYPE)
            .addField("code", String.class)
            .addField("line", Short.class)
            .addField("customer", String.class)
            .addField("quantity", Integer.class)
            .addField("total", Long.class)
            .addField("price", Double.class)
            .addField("shipped", Boolean.class)
            .addField("grade", Character.class)
            .addField("ordered", Date.class)
            .addField("status", Status.class)
            .addField("note", char[].class)
            .addField("payload", byte[].class)
            .addField("tags", ArrayList.class)
            .addKey("ByCodeLine", true, "code", "line")
            .addKey("ByCustomer", false, "customer");

    /** A row of the query table, as the table engine holds it in shared memory. */
    static class Order extends ManagedObject {
        /**
         * Argument i is written to slot i, so the values must follow the field order of ORDERS;
         * the object is completed only after every given slot is set.
         */
        Order(Object... values) {
            super(TYPE);
            byte[] objRef = getObjectReference(this);
            for (int slot = 0; slot < values.length; slot++) {
                NativeRuntime.setReference(values[slot], objRef, slot);
            }
            NativeRuntime.completeSMObject(objRef);
        }
    }

    public static void main(String[] args) throws Exception {
        String root = args.length > 0 ? args[0] : ".";
        // The type has to exist before the configuration is activated, since activation fails on
        // an undefined type.
        ORDERS.define();

        // The second call finds the version already active and loads nothing, so the helper can
        // run on every start.
        QueryTableConfigHelper.generateAndLoadConfiguration("orders", "app", root);
        QueryTableConfigHelper.generateAndLoadConfiguration("orders", "app", root);
        PersistenceAdapter store = Configuration.getStore(TYPE);
        // For ("orders", "app") the name is "app.orders Secondary Store", the name the helper
        // loaded the configuration under.
        String configName = QueryTableConfigHelper.getConfigName("orders", "app");
        Version version = Version.find(configName, "1.0", "com.tibco.ep.dtm.configuration.store.file", LockMode.READLOCK);
        System.out.println("configuration: " + configName + " 1.0, active: " + version.isActive());
        // The database directory is root/dbs/derby/derbydb followed by the type name, so each type
        // gets its own database.
        System.out.println("database: " + Paths.get(root, "dbs/derby/derbydb", TYPE).toAbsolutePath().normalize());

        Date ordered = new Date(1765000000123L);
        List<Order> orders = List.of(
                new Order("A-1", (short) 1, "acme", 5, 500L, 9.99, true, 'A', ordered, Status.OPEN,
                        "fragile".toCharArray(), new byte[] {1, 2, 3}, new ArrayList<>(List.of("gift", "red"))),
                new Order("A-1", (short) 2, "acme", 1, null, null, false, null, null, Status.OPEN, null, null, null),
                new Order(null, (short) 1, "zeta", 2, 20L, 1.5, null, 'N', ordered, null, null, new byte[0], null),
                new Order("", (short) 1, "zeta", 3, 30L, 2.5, null, 'E', null, Status.CLOSED, "".toCharArray(), null, null),
                new Order("B-7", (short) 1, "acme", 9, 900L, 0.5, true, 'B', ordered, Status.OPEN, null, null, null));
        // Deleting first removes rows an earlier run left under the same keys, so the inserts do
        // not meet them.
        for (Order order : orders) {
            store.delete(TYPE, order);
        }
        for (Order order : orders) {
            store.insert(TYPE, order);
        }
        System.out.println("wrote " + orders.size() + " rows");

        // Slots are changed through the raw object reference: slot 3 is quantity and slot 9 is
        // status, following the field order of ORDERS.
        byte[] changed = ManagedObject.getObjectReference(orders.get(1));
        NativeRuntime.setInteger(7, changed, 3);
        NativeRuntime.setReference(Status.SHIPPED, changed, 9);
        store.update(TYPE, orders.get(1));
        System.out.println("changed A-1/2: quantity 7, status SHIPPED");
        // B-7 leaves the database here but stays in memory until the loop below.
        store.delete(TYPE, orders.get(4));
        System.out.println("deleted B-7/1");

        // With every row gone from memory, each load below has to rebuild its objects from the
        // database rows.
        for (Order order : orders) {
            NativeRuntime.deleteSMObject(ManagedObject.getObjectReference(order));
        }
        System.out.println("dropped all rows from memory");

        // A-1/2 was updated before the rows were dropped, so this load should show quantity 7 and
        // status SHIPPED.
        print("unique key ByCodeLine code = A-1, line = 2", store.load(TYPE, "ByCodeLine", query(
                new KeyField("code", KeyComparisonOperator.EQ, "A-1"),
                new KeyField("line", KeyComparisonOperator.EQ, (short) 2)), LockMode.READLOCK));
        // B-7 was deleted from the database, so this unique load finds no row.
        print("unique key ByCodeLine code = B-7, line = 1", store.load(TYPE, "ByCodeLine", query(
                new KeyField("code", KeyComparisonOperator.EQ, "B-7"),
                new KeyField("line", KeyComparisonOperator.EQ, (short) 1)), LockMode.READLOCK));
        // acme keeps A-1/1 and A-1/2 after the delete of B-7; zeta holds the null-code and
        // empty-code rows, which print as null and "" respectively.
        print("key ByCustomer customer = acme", store.load(TYPE, "ByCustomer", query(
                new KeyField("customer", KeyComparisonOperator.EQ, "acme")), LockMode.READLOCK));
        print("key ByCustomer customer = zeta", store.load(TYPE, "ByCustomer", query(
                new KeyField("customer", KeyComparisonOperator.EQ, "zeta")), LockMode.READLOCK));
    }

    /**
     * Copies the key fields, in the order given, into a mutable list for load.
     */
    private static ArrayList<KeyField> query(KeyField... keyFields) {
        return new ArrayList<>(List.of(keyFields));
    }

    /**
     * Prints each loaded row with its fields in descriptor slot order, reading the values straight
     * from the object references that load returned.
     */
    private static void print(String query, List<byte[]> loaded) {
        System.out.println("load by " + query + ": " + loaded.size() + " rows");
        for (byte[] objRef : loaded) {
            StringBuilder row = new StringBuilder("  ");
            for (TypeDescriptor.FieldDescriptor field : ORDERS.getFields()) {
                Object value = NativeRuntime.getReference(objRef, field.getSlotIndex());
                // Arrays print by content and strings get quotes, so an empty code prints as ""
                // while a null one prints as null through String.valueOf.
                String text = value instanceof char[] chars ? '"' + new String(chars) + '"'
                        : value instanceof byte[] bytes ? Arrays.toString(bytes)
                        : value instanceof String string ? '"' + string + '"'
                        : String.valueOf(value);
                row.append(field.getName()).append('=').append(text).append(' ');
            }
            // stripTrailing drops the space appended after the last field.
            System.out.println(row.toString().stripTrailing());
        }
    }
}
