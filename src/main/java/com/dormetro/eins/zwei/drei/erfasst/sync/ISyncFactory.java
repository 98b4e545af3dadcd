package com.dormetro.eins.zwei.drei.erfasst.sync;

/**
 * Konkrete Factories erzeugen ein Objekt von ConcreteProduct. Mehrere Factories können Subklassen von Factory sein und so verschiedene Produkte herstellen.
 */
public interface ISyncFactory {

	/**
	 * Returns whether the whole synchronization succeeded.
	 */
	public boolean performSynchronization();

	public boolean performUpload();

	public void syncDefaultValues();

	/**
	 * Returns whether login succeeded; any failure may also surface as an exception.
	 */
	public boolean loginUser() throws Exception;

	public void logout();

}
