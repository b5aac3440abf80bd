/*
 * Shows a generic popup with a title, a body and up to four vertically stacked buttons, all taken
 * from the PopupDefinition in the PopupDialogData. The texts and buttons are filled in
 * onCreateView. A slot whose resource id is 0 is hidden, and the others get the typeface from the
 * handler's activity. A tap stores the button's tag (1 to 4) as the result and dismisses.
 * onDismiss then passes that value, or -1, to the handler. setDialogData must be called before the
 * dialog is shown.
 */
package se.galvolin.quizcross.popups.dialogs;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import se.galvolin.quizcross.R;
import se.galvolin.quizcross.popups.PopupHandler;
import se.galvolin.quizcross.popups.objects.PopupDialogData;

public class PopupVerticalButtons extends DialogFragment
{
    private PopupDialogData dialogData;
    private PopupHandler handler;
    /**
     * Fetched from the handler's activity in onCreateView before setText and setButton run, which
     * apply it to every visible text and button.
     */
    private Typeface typeFace;

    //Dialog widgets:
    private TextView tvTitle;
    private TextView tvText;
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;

    // Result settings:
        // -1 = no-value
        // 1 = OK
        // 2 = cancel
        // 3 = third button
        // 4 = fourth button
    private int result = -1;

    public PopupVerticalButtons()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set background style
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vertical_buttons, container);

        // Widgets are bound before the null check, so the fields are set even on the path that
        // dismisses at once.
        setLayout(view);
        if (dialogData == null)
        {
            dismiss();
        }
        else
        {
            // The handler is used without a check here because setDialogData stores it together
            // with dialogData, which is known to be non-null on this path.
            typeFace = handler.GetActivity().getTypeFace();

            // Set texts
            setText(tvTitle, dialogData.popup.getTitleResId(dialogData.variant));
            setText(tvText, dialogData.popup.getBodyResId(dialogData.variant));

            // Set buttons
            setButton(btn1, dialogData.popup.getOkButtonResId());
            setButton(btn2, dialogData.popup.getCancelButtonResId());
            setButton(btn3, dialogData.popup.getBtn3ResId());
            setButton(btn4, dialogData.popup.getBtn4ResId());

            // Drop shadow
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.hint_dropshadow);
        }
        return view;
    }

    private void setLayout(View view)
    {
        tvTitle = (TextView)view.findViewById(R.id.txt_dialog_header);
        tvText = (TextView)view.findViewById(R.id.txt_dialog_content);
        btn1 = (Button)view.findViewById(R.id.btn_dialog_1);
        btn2 = (Button)view.findViewById(R.id.btn_dialog_2);
        btn3 = (Button)view.findViewById(R.id.btn_dialog_3);
        btn4 = (Button)view.findViewById(R.id.btn_dialog_4);


        // The tags carry the result codes listed above, which the shared click listener reads
        // back, so each button reports its own position.
        btn1.setTag(1);
        btn2.setTag(2);
        btn3.setTag(3);
        btn4.setTag(4);
    }

    private void setButton(Button btn, int resID)
    {
        // A resource id of 0 means the popup does not use this slot; GONE also removes it from the
        // layout, so the remaining buttons close ranks.
        if (resID == 0)
            btn.setVisibility(View.GONE);
        else
        {
            btn.setText(resID);
            btn.setTypeface(typeFace);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (getDialog() != null)
                    {
                        // Example: tapping btn3 reads tag 3, stores result 3 and dismisses, and
                        // onDismiss then reports 3 to the handler.
                        result = (Integer) v.getTag();
                        dismiss();
                    }
                }
            });
        }
    }

    private void setText(TextView tv, int resID)
    {
        if (resID == 0)
            tv.setVisibility(View.GONE);
        else
        {
            // The resource string is treated as a format template whose placeholders are filled,
            // in order, from dialogData.textArgs.
            tv.setText(getString(resID, (Object[]) dialogData.textArgs));
            tv.setTypeface(typeFace);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The handler, when set, is told the result on every close path, including the early
        // dismiss, before the base class runs.
        if (handler != null)
            handler.popupDialogDone(dialogData, result);
        super.onDismiss(dialog);
    }

    public void setDialogData(PopupHandler handler, PopupDialogData data)
    {
        this.handler = handler;
        this.dialogData = data;
    }
}
