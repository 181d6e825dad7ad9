/*
 * Stand-in for the Dravedor ERP framework's solution deployment mode: Source = layers/app/<s>/Application.xml
 * and model folders, Package = layers/app/<s>.app (a deployed solution).
 */
package dravedor.erp.framework.core.solution;

public enum SolutionDeploymentMode {
	Source, Package
}
