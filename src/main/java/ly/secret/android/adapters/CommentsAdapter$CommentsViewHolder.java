/*
 * Holds one comment row's views and its highlight spring. The adapter builds it once per inflated
 * row, then on each bind sets comment and parent and resets the spring. Whatever moves the
 * spring's end value drives the slide through the listener. When the motion stops, the listener
 * re-enables the list the row was last bound into.
 */
package ly.secret.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.nineoldandroids.view.ViewHelper;

import ly.secret.android.china.R;
import ly.secret.android.model.SecretComment;

/**
 * The views of one comment row. A highlighted row slides its front layer left and shows the
 * comment's actions behind it; the spring drives the slide and, at rest, enables the list again.
 */
public class CommentsAdapter$CommentsViewHolder {
    public boolean highlighted;
    public Spring highlightSpring;

    SecretComment comment;
    ListView parent;

    final View frontView;
    final View actionsView;
    final ImageView avatarView;
    final TextView textView;
    final TextView likeCountView;
    final TextView likeButton;
    final TextView deleteButton;

    CommentsAdapter$CommentsViewHolder(View row, SpringSystem springSystem) {
        frontView = row.findViewById(R.id.comment_front);
        actionsView = row.findViewById(R.id.comment_actions);
        avatarView = (ImageView) row.findViewById(R.id.comment_avatar);
        textView = (TextView) row.findViewById(R.id.comment_text);
        likeCountView = (TextView) row.findViewById(R.id.comment_like_count);
        likeButton = (TextView) row.findViewById(R.id.comment_like);
        deleteButton = (TextView) row.findViewById(R.id.comment_delete);

        highlightSpring = springSystem.createSpring();
        highlightSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // Maps the spring's 0 to 1 onto 0 to minus the actions width, reading that width
                // on every frame. For example, with actions 200 px wide, 0.5 puts the front layer
                // at -100. Before layout the width is 0 and nothing moves.
                ViewHelper.setTranslationX(frontView, (float) SpringUtil.mapValueFromRangeToRange(
                        spring.getCurrentValue(), 0, 1, 0, -actionsView.getWidth()));
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // Null until the adapter first binds the row.
                if (parent != null) {
                    parent.setEnabled(true);
                }
            }
        });
    }
}
