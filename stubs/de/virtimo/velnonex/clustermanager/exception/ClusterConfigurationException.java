// Stand-in for the maker's cluster manager (de.virtimo.velnonex.clustermanager), which no registry serves: an error in
// the cluster configuration.
package de.virtimo.velnonex.clustermanager.exception;

public class ClusterConfigurationException extends Exception {
    public ClusterConfigurationException(String message) {
        super(message);
    }
}
