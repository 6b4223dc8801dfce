/*
 * Holds the texts and behaviour options for permission dialogs: a prompt dialog, a settings
 * dialog, their button labels and three flags. When the settings dialog's title, content or
 * exit-button text is null, its getter falls back to the prompt dialog's title, content or confirm
 * text. Setting only the prompt fields is therefore enough for those three.
 */
package com.seltezo.permission.api;

public class CustomParams{


    /**
     * 提示弹框内容
     */
    private String dialogTitle;
    /**
     * This is also the fallback content for the settings dialog.
     */
    private String dialogContent;


    /**
     * 权限显示弹框
     */
    private String dialogSettingTitle;
    private String dialogSettingContent;


    //权限提示弹框   --   按钮文字可定义
    private String confirmBtnText;
    /**
     * This has no fallback, so the getter returns null until it is set.
     */
    private String cancleBtnText;


    // 权限么设置弹框   --   按钮文字可定义
    private String dialogSettingToBtnText;
    private String dialogSettingExitBtnText;

    /**
     *其他设置
     */
    private boolean isExit = true;  //是否直接关闭游戏，如果不关闭，请自行实现
    /**
     * Defaults to asking only once.
     */
    private boolean isRepeatRequest = false;  //是否重复请求，默认不重复请求   true  重复请求   false  不重复
    /**
     * Defaults to no prompt before the request.
     */
    private boolean isShowBefore = false;  // 是否在权限请求之前进行弹框提示  true   显示   false  不显示

    public String getDialogTitle() {
        return dialogTitle;
    }
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }
    public String getDialogContent() {
        return dialogContent;
    }
    public void setDialogContent(String dialogContent) {
        this.dialogContent = dialogContent;
    }
    public String getConfirmBtnText() {
        return confirmBtnText;
    }
    public void setConfirmBtnText(String confirmBtnText) {
        this.confirmBtnText = confirmBtnText;
    }
    public String getDialogSettingTitle() {
        // Example: with only the title set to "A", this getter returns "A".
        return dialogSettingTitle == null ? dialogTitle : dialogSettingTitle;
    }
    public void setDialogSettingTitle(String dialogSettingTitle) {
        this.dialogSettingTitle = dialogSettingTitle;
    }
    public String getDialogSettingContent() {
        return dialogSettingContent == null ? dialogContent : dialogSettingContent;
    }
    public void setDialogSettingContent(String dialogSettingContent) {
        this.dialogSettingContent = dialogSettingContent;
    }
    public String getDialogSettingExitBtnText() {
        // The fallback is the prompt's confirm text, not its cancel text.
        return dialogSettingExitBtnText == null ? confirmBtnText : dialogSettingExitBtnText;
    }
    public void setDialogSettingExitBtnText(String dialogSettingExitBtnText) {
        this.dialogSettingExitBtnText = dialogSettingExitBtnText;
    }
    public String getDialogSettingToBtnText() {
        // Unlike the other settings-dialog getters, this one has no fallback and returns null when
        // unset.
        return dialogSettingToBtnText;
    }
    public void setDialogSettingToBtnText(String dialogSettingToBtnText) {
        this.dialogSettingToBtnText = dialogSettingToBtnText;
    }

	public boolean isExit() {
		return isExit;
	}

	public void setExit(boolean isExit) {
		this.isExit = isExit;
	}

    public boolean isRepeatRequest() {
        return isRepeatRequest;
    }

    public void setRepeatRequest(boolean isRepeatRequest) {
        this.isRepeatRequest = isRepeatRequest;
    }

    public boolean isShowBefore() {
        return isShowBefore;
    }

    public void setShowBefore(boolean isShowBefore) {
        this.isShowBefore = isShowBefore;
    }

    public String getCancleBtnText() {
        return cancleBtnText;
    }

    public void setCancleBtnText(String cancleBtnText) {
        this.cancleBtnText = cancleBtnText;
    }


}
