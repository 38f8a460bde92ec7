package app.net2;

import app.state.State;

import java.net.Proxy;

/**
 * Switch maps for {@link Proxy.Type} and {@link State}, mapping ordinals to switch case numbers.
 */
public final class ProxyTypeSwitchMap {

   /**
    * Entries left at 0 match no case, so SOCKS and every unmapped State ordinal reach the default
    * branch.
    */
   public static final int[] $SwitchMap$java$net$Proxy$Type = new int[Proxy.Type.values().length];
   public static final int[] $SwitchMap$app$state$State;

   static {
      $SwitchMap$java$net$Proxy$Type[Proxy.Type.DIRECT.ordinal()] = 1;
      $SwitchMap$java$net$Proxy$Type[Proxy.Type.HTTP.ordinal()] = 2;
      $SwitchMap$app$state$State = new int[State.values().length];
      // indices are the ordinals of the fifth and sixth constants
      $SwitchMap$app$state$State[4] = 1;
      $SwitchMap$app$state$State[5] = 2;
   }
}
