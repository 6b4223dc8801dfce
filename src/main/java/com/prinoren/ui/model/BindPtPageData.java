package com.prinoren.ui.model;

import androidx.lifecycle.MutableLiveData;

/**
 * Page data of the bind-account page: the typed e-mail, password and code, and where the page
 * was opened from (user center or payment).
 */
public class BindPtPageData {
    private final MutableLiveData<String> email = new MutableLiveData<>();
    private final MutableLiveData<String> pwd = new MutableLiveData<>();
    private final MutableLiveData<String> code = new MutableLiveData<>();
    private boolean fromUserCenter = false;
    private boolean fromPayment = false;

    public MutableLiveData<String> getEmail() {
        return email;
    }

    public MutableLiveData<String> getPwd() {
        return pwd;
    }

    public MutableLiveData<String> getCode() {
        return code;
    }

    public boolean isFromUserCenter() {
        return fromUserCenter;
    }

    public void setFromUserCenter(boolean fromUserCenter) {
        this.fromUserCenter = fromUserCenter;
    }

    public boolean isFromPayment() {
        return fromPayment;
    }

    public void setFromPayment(boolean fromPayment) {
        this.fromPayment = fromPayment;
    }
}
