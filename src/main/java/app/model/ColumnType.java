/*
 * Names six value kinds a data column can hold.
 */
package app.model;

public enum ColumnType
{
    STRING,
    INT,
    DOUBLE,
    BOOL,
    DATETIME,
    LONG
}
