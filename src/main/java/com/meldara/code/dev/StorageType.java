/*
 * Three-value enum with no logic, declared in the order Chip, ROM, None.
 */
package com.meldara.code.dev;

public enum StorageType {
	Chip,
	ROM,
	None
}
