package veltarel.dictionary;

/**
 * This is the common interface for all objects in the dictionary, 
 * like topics, layers and feature classes
 */
public interface IDictionaryObject
{
	/**
	 * Get the name of this object
	 * @return Name of this object
	 */
	public String      getName();
	/**
	 * Get the id of this object
	 * @return Id of this object
	 */
	public int getId();
}
