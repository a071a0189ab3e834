/*
 * Shows the consent dialog for the user agreement and privacy policy. Each link opens its page in
 * another app through a view intent. Each button only reports to the listener, and no code here
 * dismisses the dialog, so the listener must close it itself.
 */
package com.jalronix.universal.owner.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalronix.universal.owner.BuildConfig;
import com.jalronix.universal.owner.R;

/**
 * 用户协议和隐私政策弹窗：同意或不同意交给 OnButtonClickListener
 */
public class ProtocolDialog extends DialogFragment {

    public interface OnButtonClickListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Kept only in this field and not in the fragment's saved state, so a dialog the fragment
     * manager recreates ignores button taps until the setter is called again.
     */
    private OnButtonClickListener mListener;

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches no longer dismiss it, so the dialog ends only through
        // what the listener does.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_protocol, container, false);
        view.findViewById(R.id.tv_user_protocol).setOnClickListener(v -> openPage(BuildConfig.USER_PROTOCOL_HTML));
        view.findViewById(R.id.tv_privacy_policy).setOnClickListener(v -> openPage(BuildConfig.SECURITY_POLICY_HTML));
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onConfirm();
            }
        });
        view.findViewById(R.id.btn_disagree).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCancel();
            }
        });
        return view;
    }

    private void openPage(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
