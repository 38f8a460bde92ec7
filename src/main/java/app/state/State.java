/*
 * Plain enum of six constants, with no fields or methods.
 */
package app.state;

/**
 * A state that the app switches on (app.net2.ProxyTypeSwitchMap maps its fifth and sixth constants);
 * nothing in the tree names its constants.
 */
public enum State {
    FIRST, SECOND, THIRD, FOURTH, FIFTH, SIXTH
}
