/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package org.fenberex.dialmyapp.api;

public interface IGCMManager {
}
