// Stand-in for the host's store framework: how a field meets JDBC.
package com.tibco.ep.dtm.store.file.meta.field.jdbc;

import com.kabira.platform.KeyFieldValueList;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface JDBCFieldAccessor {

    /**
     * Adds the field's value in the column to a key query.
     */
    void fillKeyFieldValue(KeyFieldValueList keyFields, ResultSet resultSet, int columnIndex) throws SQLException;

    /**
     * Binds the field's value in an object handle to a statement parameter.
     */
    void setStatementParameter(PreparedStatement statement, Object object, int parameterIndex)
            throws SQLException, IOException, IllegalAccessException;
}
