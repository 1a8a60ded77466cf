// Stand-in for the platform interface kd.tmc.fbp.common.builder.mode.IVariableMode: one variable of a formula.
package kd.tmc.fbp.common.builder.mode;

public interface IVariableMode {

    /** The field path the variable reads, e.g. "amount" or "org.number". */
    String getVar();
}
