/*
 * Three shared instances of a Labels.PairedPcLabels subclass, each built with no arguments and,
 * within this class, told apart only by identity.
 */
package app.ui2;

public final class SignInHubMode extends Labels.PairedPcLabels {
    public static final SignInHubMode instanceOne   = new SignInHubMode();
    public static final SignInHubMode instanceTwo    = new SignInHubMode();
    public static final SignInHubMode instanceThree       = new SignInHubMode();
}
