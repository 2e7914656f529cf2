/*
 * Holds four public string constants, each set to its own name written in camel case, for use as
 * keys.
 */
package com.garrafen.poiloaderpro.helpers;

public class BundleKeys
{
	public static final String DB_UPGRADE_MESSAGE = "dbUpgradeMessage";

	public static final String DB_UPGRADE_FINISHED = "dbUpgradeFinished";

	public static final String ON_DB_UPGRADE = "onDBUpgrade";

	public static final String PROGRESS_INCREMENT = "progressIncrement";
}
