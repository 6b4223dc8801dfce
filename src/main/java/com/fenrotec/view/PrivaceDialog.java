/*
 * Builds a dialog that does not close on an outside touch, whose content is a PrivaceDialogLayout
 * with a title and two buttons. The Builder collects the title, the button texts and the
 * listeners. It creates the dialog and layout up front and wires them together in create(). The
 * right button either reloads the layout or calls the positive listener. The left button calls the
 * negative listener and then dismisses.
 */
package com.fenrotec.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.fenrotec.utils.ResUtil;

public class PrivaceDialog extends Dialog {
    public PrivaceDialog(Context context) {
        // The style is looked up by name at runtime. If qg_game_style_loading is missing,
        // getIdentifier returns 0 and the default dialog theme applies.
        super(context, context.getResources().getIdentifier("qg_game_style_loading", "style", context.getPackageName()));
        this.setCanceledOnTouchOutside(false); // 设置外部点击不可关闭

    }

    public static class Builder {
        private Context context;
        private String positiveButtonText; // 确定按钮
        private String negativeButtonText; // 取消按钮
        private String title; // 标题

        private DialogInterface.OnClickListener positiveButtonClickListener; // 确定按钮监听器
        private DialogInterface.OnClickListener negativeButtonClickListener; // 取消按钮监听器
        private PrivaceDialog dialog;
        private PrivaceDialogLayout privaceDialogLayout;

        public Builder(Context context) {
            this.context = context;
            // The dialog exists from construction, so setOnCancelListener can attach to it before
            // create() runs.
            dialog = new PrivaceDialog(context);
            privaceDialogLayout = new PrivaceDialogLayout(context);
        }

        /**
         * 设置对话框标题
         *
         * @param title
         */
        public PrivaceDialog.Builder setTitle(int title) {
            // getText returns a CharSequence, so this cast needs plain, unstyled resource text.
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * 设置对话框标题
         *
         * @param title
         */
        public PrivaceDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 设置正确按钮
         *
         * @param resId
         * @param listener
         */
        public PrivaceDialog.Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context.getText(resId);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * 设置正确按钮
         *
         * @param text
         * @param listener
         */
        public PrivaceDialog.Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * 设置取消按钮
         *
         * @param resId
         * @param listener
         */
        public PrivaceDialog.Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(resId);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 设置取消按钮
         *
         * @param text
         * @param listener
         */
        public PrivaceDialog.Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public PrivaceDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }


        /**
         * Call this after all setters, since it reads the fields at that moment. Calling it again
         * rewires the same dialog and layout rather than making new ones.
         */
        public PrivaceDialog create() {
            privaceDialogLayout.setTitle(title);
            privaceDialogLayout.setRightButton(positiveButtonText);
            privaceDialogLayout.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mode is chosen by comparing the visible label with the
                    // qg_dialog_ui_btn_tv_back string. A positive text equal to that string would
                    // therefore only ever reload and never reach the listener.
                    if(privaceDialogLayout.getRightButton().getText().toString().equals(context.getString(ResUtil.getStringID("qg_dialog_ui_btn_tv_back", context)))){
                        privaceDialogLayout.reLoad();
                    }else{
                        // A positive listener must be set before a confirm click, or this call
                        // throws NullPointerException. No dismiss follows, so the listener decides
                        // whether the dialog closes.
                        positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

                    }
                }
            });
            privaceDialogLayout.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A negative listener is likewise required. The dismiss runs after it, so the
                    // listener still sees the dialog showing.
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.dismiss();
                }
            });
            privaceDialogLayout.setLeftButton(negativeButtonText);
            // The layout supplies its own layout params to size the content inside the dialog
            // window.
            dialog.setContentView(privaceDialogLayout, privaceDialogLayout.getMyLayoutParams());
            return dialog;

        }

    }
}
