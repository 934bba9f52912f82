/*
 * Activates one query table type against a Derby database in a temporary directory, then drives
 * the resulting DerbyAdapter and QueryTableRecordMeta directly. The stored columns are checked
 * through a second JDBC connection. The adapter, record meta and connection are static and set
 * once in activate, so every test shares one table and keeps its rows apart by using its own
 * customer and code values. Columns are named by the upper-case field name and slot index, such as
 * CODE_15, and a null indicator adds _NULLIND. Tests drop rows from memory so that loads must
 * rebuild them from the database.
 */
package com.tibco.ep.dtm.store.file.querytable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.KeyComparisonOperator;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.NativeRuntime;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.switchadmin.Configuration;
import com.kabira.store.KeyField;
import com.tibco.ep.dtm.store.file.PersistenceAdapter;
import com.tibco.ep.dtm.store.file.SecondaryStoreException;
import com.tibco.ep.dtm.store.file.derby.DerbyAdapter;
import com.tibco.ep.dtm.store.file.derby.TableLock;
import com.tibco.ep.dtm.store.file.meta.ManagedObjectKeyField;
import com.tibco.ep.dtm.store.file.meta.RecordFieldMeta;
import com.tibco.ep.dtm.store.file.querytable.meta.QueryTableRecordMeta;

import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The store as activation joins it: adapter, query table record meta and field classes, Derby.
 */
class QueryTableStoreTest {

    /**
     * Stored by ordinal, as the STATUS_10 check shows.
     */
    enum Status { OPEN, SHIPPED, CLOSED }

    /**
     * The table name is this type name upper-cased with the dot turned into an underscore,
     * STORE_ROWS.
     */
    static final String TYPE = "store.rows";
    static final Date ORDERED = new Date(1765000000123L);

    /**
     * Static, so one directory and one database serve every test of the class.
     */
    @TempDir
    static Path root;
    static DerbyAdapter store;
    static QueryTableRecordMeta meta;
    static Connection database;

    /** A row as the table engine holds it: the key fields come last in slot order. */
    static class Row extends ManagedObject {
        /**
         * Argument i is written to slot i; the object is completed once every given slot is set.
         */
        Row(String type, Object... values) {
            super(type);
            for (int slot = 0; slot < values.length; slot++) {
                NativeRuntime.setReference(values[slot], getObjectReference(this), slot);
            }
            NativeRuntime.completeSMObject(getObjectReference(this));
        }
    }

    /**
     * The key fields line and code sit at slots 14 and 15, after the others, so the
     * identity-key-first column order differs from slot order. Code is the only string in the
     * unique key, so it alone gets a null indicator.
     */
    static void defineType(String typeName) {
        new TypeDescriptor(typeName).addField("customer", String.class).addField("comment", String.class)
                .addField("quantity", Integer.class).addField("total", Long.class).addField("price", Double.class)
                .addField("ratio", Float.class).addField("small", Byte.class).addField("shipped", Boolean.class)
                .addField("grade", Character.class).addField("ordered", Date.class).addField("status", Status.class)
                .addField("note", char[].class).addField("payload", byte[].class).addField("extra", ArrayList.class)
                .addField("line", Short.class).addField("code", String.class).addField("backorder", Short.class)
                .addKey("ByCodeLine", true, "code", "line").addKey("ByCustomer", false, "customer").define();
    }

    /**
     * Seventeen values in slot order. Comment is always null, while customer and code vary so that
     * each test can find its own rows.
     */
    static Object[] values(String customer, String code) {
        return new Object[] {customer, null, 5, 500L, 9.5, 0.25f, (byte) 7, true, 'A', ORDERED, Status.SHIPPED,
                "note".toCharArray(), new byte[] {1, 2}, new ArrayList<>(List.of("x")), (short) 1, code, (short) 3};
    }

    @BeforeAll
    static void activate() throws Exception {
        // The type must exist before activation, and the connection opens the database that
        // activation created under root.
        defineType(TYPE);
        QueryTableConfigHelper.generateAndLoadConfiguration("rows", "store", root.toString());
        store = (DerbyAdapter) Configuration.getStore(TYPE);
        meta = (QueryTableRecordMeta) store.getMetaContainer().getRecordMeta(TYPE);
        database = DriverManager.getConnection("jdbc:derby:" + root.resolve("dbs/derby/derbydb/" + TYPE));
    }

    /** The rows whose column holds the value, columns in the record meta's order, null key first. */
    static ResultSet select(String column, Object value) throws SQLException {
        PreparedStatement statement = database.prepareStatement(
                "SELECT * FROM \"STORE_ROWS\" WHERE \"" + column + "\" = ? ORDER BY \"CODE_15_NULLIND\"");
        statement.setObject(1, value);
        statement.closeOnCompletion();
        return statement.executeQuery();
    }

    /**
     * Takes alternating names and values, so the count must be even; each pair becomes an EQ key
     * field.
     */
    static ArrayList<KeyField> eq(Object... namesAndValues) {
        ArrayList<KeyField> query = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.add(new KeyField((String) namesAndValues[i], KeyComparisonOperator.EQ, namesAndValues[i + 1]));
        }
        return query;
    }

    /**
     * Resolves the slot by field name, so the checks do not depend on slot numbers.
     */
    static Object slot(byte[] objRef, String field) {
        return NativeRuntime.getReference(objRef, TypeDescriptor.getDescriptor(TYPE).getField(field).getSlotIndex());
    }

    /**
     * Removes the objects from shared memory only; their database rows remain for loads to find.
     */
    static void drop(Row... rows) {
        for (Row row : rows) {
            NativeRuntime.deleteSMObject(ManagedObject.getObjectReference(row));
        }
    }

    @Test
    void columnsPutTheIdentityKeyFirstInKeyOrderAndNullIndicatorsLast() {
        // The 17 fields plus one null indicator give 18 columns. Code and line lead as the
        // identity key, customer (slot 0) follows, and CODE_15_NULLIND closes the list.
        RecordFieldMeta[] fields = meta.getFields();
        assertEquals("code", fields[0].getName());
        assertEquals("line", fields[1].getName());
        assertEquals("customer", fields[2].getName());
        assertEquals("CODE_15_NULLIND", fields[fields.length - 1].getAlias());
        assertEquals(18, fields.length);
    }

    @Test
    void writeReachesTheTableWithEachFieldKind() throws Exception {
        Row row = new Row(TYPE, values("write", "write"));
        store.insert(TYPE, row);
        try (ResultSet resultSet = select("CODE_15", "write")) {
            assertTrue(resultSet.next());
            assertEquals("write", resultSet.getString("CUSTOMER_0"));
            // A null String slot becomes SQL NULL.
            assertNull(resultSet.getString("COMMENT_1"));
            assertEquals(5, resultSet.getInt("QUANTITY_2"));
            assertEquals(500L, resultSet.getLong("TOTAL_3"));
            assertEquals(9.5, resultSet.getDouble("PRICE_4"));
            assertEquals(0.25f, resultSet.getFloat("RATIO_5"));
            assertEquals(7, resultSet.getByte("SMALL_6"));
            assertTrue(resultSet.getBoolean("SHIPPED_7"));
            // A Character is stored as a one-character string, and a Date as a timestamp with its
            // milliseconds kept.
            assertEquals("A", resultSet.getString("GRADE_8"));
            assertEquals(ORDERED.getTime(), resultSet.getTimestamp("ORDERED_9").getTime());
            assertEquals(Status.SHIPPED.ordinal(), resultSet.getInt("STATUS_10"));
            // A char[] is stored as text and a byte[] as raw bytes.
            assertEquals("note", resultSet.getString("NOTE_11"));
            assertArrayEquals(new byte[] {1, 2}, resultSet.getBytes("PAYLOAD_12"));
            // The ArrayList column holds the list in Java serialized form.
            try (ObjectInputStream in = new ObjectInputStream(resultSet.getBinaryStream("EXTRA_13"))) {
                assertEquals(List.of("x"), in.readObject());
            }
            assertEquals(1, resultSet.getShort("LINE_14"));
            // Zero marks a non-null code.
            assertEquals(0, resultSet.getShort("CODE_15_NULLIND"));
        }

        byte[] objRef = ManagedObject.getObjectReference(row);
        // Slot 2 is quantity and slot 4 is price. The second update passes the raw object
        // reference, so both update overloads are exercised.
        NativeRuntime.setInteger(6, objRef, 2);
        store.update(TYPE, row);
        NativeRuntime.setNull(objRef, 4);
        store.update(TYPE, objRef);
        try (ResultSet resultSet = select("CODE_15", "write")) {
            assertTrue(resultSet.next());
            assertEquals(6, resultSet.getInt("QUANTITY_2"));
            assertNull(resultSet.getObject("PRICE_4"));
        }

        // The delete finds the row by its key.
        store.delete(TYPE, row);
        try (ResultSet resultSet = select("CODE_15", "write")) {
            assertFalse(resultSet.next());
        }
    }

    @Test
    void nonUniqueLoadMakesObjectsOfTheRowsThatMemoryLacks() {
        Row kept = new Row(TYPE, values("load", "kept"));
        Row dropped = new Row(TYPE, values("load", "dropped"));
        // Both rows share a customer and only dropped leaves memory, so the load returns one
        // object, the rebuilt one, and kept is not duplicated.
        store.insert(TYPE, kept);
        store.insert(TYPE, dropped);
        drop(dropped);

        List<byte[]> loaded = store.load(TYPE, "ByCustomer", eq("customer", "load"), LockMode.READLOCK);
        assertEquals(1, loaded.size());
        Object[] expected = values("load", "dropped");
        TypeDescriptor.FieldDescriptor[] fields = TypeDescriptor.getDescriptor(TYPE).getFields();
        // Objects.deepEquals compares the array slots by content.
        for (int slot = 0; slot < fields.length; slot++) {
            Object value = slot(loaded.get(0), fields[slot].getName());
            assertTrue(Objects.deepEquals(expected[slot], value), fields[slot].getName() + ": " + value);
        }
    }

    @Test
    void uniqueLoadMakesTheObjectFromTheKeyAndCompletesItFromTheRow() {
        Row row = new Row(TYPE, values("unique", "unique"));
        store.insert(TYPE, row);
        drop(row);

        assertTrue(store.load(TYPE, "ByCodeLine", eq("code", "unique", "line", (short) 2), LockMode.READLOCK).isEmpty());
        List<byte[]> loaded = store.load(TYPE, "ByCodeLine", eq("code", "unique", "line", (short) 1), LockMode.READLOCK);
        assertEquals(1, loaded.size());
        assertEquals((short) 1, slot(loaded.get(0), "line"));
        assertEquals(5, slot(loaded.get(0), "quantity"));

        // The rebuilt object must be indexed under its unique key, so a key query over memory
        // finds it.
        KeyQuery<ManagedObject> query = new KeyManager<ManagedObject>().createKeyQuery(TYPE, "ByCodeLine");
        KeyFieldValueList key = new KeyFieldValueList();
        key.add("code", "unique");
        key.add("line", (short) 1);
        query.defineQuery(key);
        assertNotNull(query.getSingleResult(LockMode.READLOCK));
    }

    @Test
    void lockTableTakesTheTableLockInTheModeGiven() throws Exception {
        AtomicReference<LockMode> held = new AtomicReference<>();
        // The lock mode is read inside the thread that took the lock and is handed back through
        // the AtomicReference after join.
        Thread transaction = new Thread(() -> {
            meta.lockTable(LockMode.READLOCK);
            held.set(TableLock.getLockMode(TYPE));
        });
        transaction.start();
        transaction.join();
        assertEquals(LockMode.READLOCK, held.get());
    }

    @Test
    void uniqueKeyQueryNeedsTheIdentityKeyAllItsFieldsAndEquals() {
        // A unique key query needs the identity key, every one of its fields and EQ on each; the
        // three failing cases each break one of these conditions.
        assertTrue(meta.isUniqueKeyQuery("ByCodeLine", eq("code", "a", "line", (short) 1)));
        assertFalse(meta.isUniqueKeyQuery("ByCustomer", eq("code", "a", "line", (short) 1)));
        assertFalse(meta.isUniqueKeyQuery("ByCodeLine", eq("code", "a")));
        ArrayList<KeyField> greater = eq("code", "a");
        greater.add(new KeyField("line", KeyComparisonOperator.GT, (short) 1));
        assertFalse(meta.isUniqueKeyQuery("ByCodeLine", greater));
    }

    @Test
    void nullAndEmptyStringKeysSurviveAWriteAndALoad() throws Exception {
        Row nullKey = new Row(TYPE, values("strings", null));
        Row emptyKey = new Row(TYPE, values("strings", ""));
        store.insert(TYPE, nullKey);
        store.insert(TYPE, emptyKey);

        try (ResultSet resultSet = select("CUSTOMER_0", "strings")) {
            // The null row comes first because select orders by the indicator.
            assertTrue(resultSet.next());
            assertEquals(-1, resultSet.getShort("CODE_15_NULLIND"));
            ArrayList<ManagedObjectKeyField> keyData = new ArrayList<>(List.of(
                    new ManagedObjectKeyField("code", ""), new ManagedObjectKeyField("line", (short) 1)));
            // With indicator -1, the empty string in the key data is replaced by null and the
            // method returns true.
            assertTrue(meta.setNullKeysInQueryData(keyData, resultSet));
            assertNull(keyData.get(0).value);

            assertTrue(resultSet.next());
            assertEquals(0, resultSet.getShort("CODE_15_NULLIND"));
            keyData = new ArrayList<>(List.of(new ManagedObjectKeyField("code", "")));
            // With indicator 0, the empty string stays and the method returns false.
            assertFalse(meta.setNullKeysInQueryData(keyData, resultSet));
            assertEquals("", keyData.get(0).value);
        }

        drop(nullKey, emptyKey);
        List<Object> codes = new ArrayList<>();
        // After both are dropped, the load rebuilds one object with a null code and one with an
        // empty code.
        for (byte[] objRef : store.load(TYPE, "ByCustomer", eq("customer", "strings"), LockMode.READLOCK)) {
            codes.add(slot(objRef, "code"));
        }
        assertEquals(2, codes.size());
        assertTrue(codes.contains(null));
        assertTrue(codes.contains(""));
    }

    @Test
    void objectFieldsRoundTripAsBlobAndRefuseWhatCannotBeSerialized() throws Exception {
        defineType("store.blobs");
        // Switching the generated column type from BINARY to BLOB sends object fields through the
        // BLOB path; the text is then loaded and activated directly.
        String text = QueryTableConfigHelper.generateConfigData("store.blobs Secondary Store", "1.0", "store.blobs",
                root.toString()).replace("\"BINARY\"", "\"BLOB\"");
        Configuration.load("blobs.conf", text, "", null, false).activate();
        PersistenceAdapter blobs = Configuration.getStore("store.blobs");
        Row row = new Row("store.blobs", values("blob", "blob"));
        blobs.insert("store.blobs", row);
        drop(row);

        byte[] loaded = blobs.load("store.blobs", "ByCustomer", eq("customer", "blob"), LockMode.READLOCK).get(0);
        assertEquals(List.of("x"), slot(loaded, "extra"));
        // A plain Object cannot be serialized, so writing it through update must fail with
        // SecondaryStoreException.
        NativeRuntime.setReference(new Object(), loaded, 13);
        assertThrows(SecondaryStoreException.class, () -> blobs.update("store.blobs", loaded));
    }

    @Test
    void aNullColumnClearsTheSlotItLoadsInto() throws Exception {
        // Only customer (slot 0), line (slot 14) and code (slot 15) are set; every other slot,
        // backorder included, is null.
        Object[] nulls = new Object[17];
        nulls[0] = "nulls";
        nulls[14] = (short) 1;
        nulls[15] = "nulls";
        Row row = new Row(TYPE, nulls);
        store.insert(TYPE, row);

        // Filling every slot with values first means that any slot completeObjectFromResultSet
        // leaves unchanged shows up as a mismatch.
        byte[] objRef = ManagedObject.getObjectReference(row);
        Object[] held = values("nulls", "nulls");
        for (int slot = 0; slot < held.length; slot++) {
            NativeRuntime.setReference(held[slot], objRef, slot);
        }
        try (ResultSet resultSet = select("CODE_15", "nulls")) {
            assertTrue(resultSet.next());
            meta.completeObjectFromResultSet(objRef, resultSet);
        }
        Object[] after = new Object[held.length];
        for (int slot = 0; slot < held.length; slot++) {
            after[slot] = NativeRuntime.getReference(objRef, slot);
        }
        // Each NULL column must clear its slot, so the object ends equal to the null-filled
        // values.
        assertArrayEquals(nulls, after);
    }
}
