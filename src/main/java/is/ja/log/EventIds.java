package is.ja.log;

/**
 * Supplies the ids that Event.putFrom writes as nameid and cluster_key.
 */
public interface EventIds {
	/**
	 * @return the nameid
	 */
	public int getNameId();

	/**
	 * @return key of the cluster to which this listing belongs
	 */
	public String getClusterId();
}
