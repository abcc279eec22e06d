package com.vallavel.spotifydownloader.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callbacks live in a static map under an int id rather than in the fragment. Only the id is saved
 * with the instance state.
 */
public class InputDialogFragment extends DialogFragment
{
    private static AtomicInteger nextId = new AtomicInteger();
    /**
     * Entries stay until the dialog is destroyed for good, setCallback(null) is called on the same
     * instance or a new callback replaces them. The map is not synchronized.
     */
    private static HashMap<Integer, InputCallback> callbacks = new HashMap<>();
    private int id;

    /**
     * Same visible effect as show(), but the transaction is committed allowing state loss.
     * Reflection sets the flags that show() would set. If that fails, the error is printed and the
     * transaction still runs.
     */
    public void showDialog(FragmentManager manager)
    {
        try
        {
            // Prepare fields
            Field mDismissedField = DialogFragment.class.getDeclaredField("mDismissed");
            Field mShownByMeField = DialogFragment.class.getDeclaredField("mShownByMe");

            // Make fields accessible
            mDismissedField.setAccessible(true);
            mShownByMeField.setAccessible(true);

            // Set new values to the fields
            mDismissedField.setBoolean(this, false);
            mShownByMeField.setBoolean(this, true);
        }
        catch (NoSuchFieldException e)
        {
            // Problem getting the field
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            // Problem with permissions
            e.printStackTrace();
        }

        // Prepare fragment transaction like DialogFragment would do
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, "input");
        // Commit allowing state loss
        ft.commitAllowingStateLoss();
    }

    public void setCallback(InputCallback callback)
    {
        // Check if we should clear current callback
        if (callback == null)
        {
            // The id is kept, so later lookups with it return null.
            if (callbacks.containsKey(id))
            {
                callbacks.remove(id);
            }
        }
        else // Otherwise create new one
        {
            // Every non-null callback gets a fresh id. The entry under the previous id is dropped.
            callbacks.remove(id);
            id = nextId.incrementAndGet();
            callbacks.put(id, callback);
        }
    }

    public void showInput(FragmentManager fragmentManager)
    {
        // Uses the standard commit of show(), unlike showDialog.
        show(fragmentManager, "input");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arguments must be set before showing. A missing "cancelable" reads as false.
        final Bundle args = getArguments();

        // Get old id if possible
        if (savedInstanceState != null)
        {
            // Restores the id after recreation, so Set still finds the callback registered before.
            id = savedInstanceState.getInt("id");
        }

        // Create edit text
        final EditText input = new EditText(getActivity());
        input.setPadding(20, 20, 20, 20);

        builder.setView(input);

        // Set options
        builder.setTitle(args.getString("title"))
                .setMessage(args.getString("msg"))
                .setPositiveButton("Set", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Looked up when the button is clicked. If the callback was cleared, the
                        // input is dropped.
                        InputCallback callback = callbacks.get(id);
                        if (callback != null)
                        {
                            callback.onInput(input.getText().toString());
                        }
                    }
                });

        // Only add negative button if cancellable
        boolean cancellable = args.getBoolean("cancelable");

        if (cancellable)
        {
            // The listener is empty; the dialog is closed by the button itself.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
        }

        // Create & configure dialog
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancellable);

        // Set cancellable
        setCancelable(cancellable);

        return dialog;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A dialog destroyed for recreation keeps its callback for the new instance.
        if (!getActivity().isChangingConfigurations())
        {
            setCallback(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreateDialog after recreation.
        outState.putInt("id", id);
    }

    public interface InputCallback
    {
        void onInput(String input);
    }
}
