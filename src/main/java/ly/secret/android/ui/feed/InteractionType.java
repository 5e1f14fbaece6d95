/*
 * The action code passed with a post holder to onInteraction.
 */
package ly.secret.android.ui.feed;

/**
 * What a tap or swipe on a post asks for.
 */
public enum InteractionType {
    Details, MenuPan, ScrollDetails, Remove, Heart, Flag, Share, Subscription
}
