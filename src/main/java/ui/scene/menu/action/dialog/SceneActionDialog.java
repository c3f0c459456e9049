/*
 * Builds a three-button menu for one scene and passes the chosen action to a Listener. a supplies
 * the content view: the scene name as title, with Cancel, Rename and Remove all routed to onClick.
 * onClick calls the listener, then always dismisses. The list position given to the constructor
 * comes back through onRemove, so the caller knows which row to remove.
 */
package ui.scene.menu.action.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qc.ailed.R;
import com.qc.ailed.model.Scene;

/**
 * Menu for a scene offering rename and remove, titled with the scene name.
 */
public final class SceneActionDialog extends b.a.a.a.a.a_2 implements View.OnClickListener {

    private final Context context;
    /**
     * The scene's index in the caller's list; only onRemove uses it.
     */
    private final int position;
    private final Scene scene;
    /**
     * Optional, and it must be set before a click for any action to reach the caller.
     */
    private Listener listener;

    public SceneActionDialog(Context context, int position, Scene scene) {
        super(context, true);
        this.context = context;
        this.position = position;
        this.scene = scene;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected View a() {
        // Inflates a fresh view on each call and hooks all three buttons to this dialog's onClick.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.dialog_scene_action, null);
        ((TextView) view.findViewById(R.id.tvSceneName)).setText(this.scene.getSceneName());
        view.findViewById(R.id.tvCancel).setOnClickListener(this);
        view.findViewById(R.id.tvRenameScene).setOnClickListener(this);
        view.findViewById(R.id.tvRemoveScene).setOnClickListener(this);
        return view;
    }

    /**
     * The listener is called before dismiss. Cancel and a missing listener only close the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvRenameScene: {
                if (null != listener) {
                    listener.onRename();
                }
                break;
            }
            case R.id.tvRemoveScene: {
                if (null != listener) {
                    listener.onRemove(this.position);
                }
                break;
            }
            default:
                break;
        }

        this.dismiss();
    }

    public interface Listener {

        /**
         * Carries neither scene nor position, so the caller has to remember which scene it opened
         * the dialog for.
         */
        void onRename();

        void onRemove(int position);
    }
}
