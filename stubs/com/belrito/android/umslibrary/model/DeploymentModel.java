// Stand-in for the UMS client library's deployment model (its target type).
package com.belrito.android.umslibrary.model;

public class DeploymentModel {

    public enum TargetType { MESSAGING, CALLING }
}
