/*
 * Fixed set of allowed field type names, each paired with the exact text expected in a field
 * definition.
 */
package br.com.quabelix;

import java.util.stream.Stream;

public enum FieldTypes {

    BOOLEAN("Boolean"), INTEGER("Integer"), STRING("String"), DOUBLE("Double"), DATE("Date");

    private String value;

    FieldTypes(String value) {
        this.value = value;
    }

    /**
     * True when no constant's text equals the argument exactly, so "integer" or " Integer" count
     * as invalid.
     */
    public static boolean invalidType(String fieldType) {
        return Stream.of(values()).map(FieldTypes::getValue).noneMatch(s -> s.equals(fieldType));
    }

    public String getValue() {
        return value;
    }
}
