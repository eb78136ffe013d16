/*
 * Holds one field's name and type, parsed from a "name=Type" line and rejected when either part is
 * missing or the type is not among FieldTypes. Equality and hashing use both name and type, so the
 * objects work as set or map keys.
 */
package br.com.quabelix;

import java.util.Objects;

public class FieldsDefinition {
	String fieldName;
	String fieldType;
	
	public FieldsDefinition(String fieldName, String fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}
	
	/**
	 * Splits on every "=", so for "a=Integer=x" only "Integer" is used as the type and the rest is
	 * ignored.
	 */
	public static FieldsDefinition parse(String line) {
		String delimiter = "=";
		
		String[] parts = line.split(delimiter);
		String fieldName = "";
		String fieldType = "";		
		// An empty line, or one starting with "=" such as "=String", leaves the first part empty
		// and is rejected here.
		if (parts[0] != null && !parts[0].isEmpty()) {
		    fieldName = parts[0].trim();
		} else {
		    throw new RuntimeException("Erro ao criar o campo. Campo nÃ£o informado.");
		}
		
		// "name=" yields a single part because split drops trailing empties, and "name= " yields a
		// lone space; both fail here. "name=  " passes, trims to "" and then fails the type check
		// instead.
		if (line.contains(delimiter) && parts.length > 1 && parts[1] != null && !parts[1].isEmpty() && !parts[1].equals(" ")) {
		    fieldType = parts[1].trim();
		    if (FieldTypes.invalidType(fieldType)) {
		        throw new RuntimeException(String.format("Erro ao criar o campo %s, o tipo de campo %s nÃ£o existe.", fieldName, fieldType));
		    }
		} else {
		    throw new RuntimeException(String.format("Erro ao criar o campo %s, o tipo deste campo nÃ£o foi informado.", fieldName));
		}
		
		try {
			return new FieldsDefinition(fieldName, fieldType);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	public String getFieldType() {
		return fieldType;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FieldsDefinition that = (FieldsDefinition) o;
		// Comparison is case-sensitive on both parts.
		return fieldName.equals(that.fieldName) && fieldType.equals(that.fieldType);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(fieldName, fieldType);
	}
}
