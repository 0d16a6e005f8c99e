/*
 * Non-cancelable confirmation dialog filled from a MultiContentModel. onCreate picks one of two
 * content layouts: a single title with an optional subtitle, or a receiver row with an avatar, a
 * name and either an image or a text preview. It also picks one of two button layouts, top/bottom
 * or left/right. The constructor decides which callback is set, and onClick reports the pressed
 * button to it and then dismisses the dialog.
 */
package ctrip.android.imkit.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.kit.widget.IMTextView;

/**
 * 提供 android  端对话框
 */
public class IMKitMultiContentDialog extends Dialog implements View.OnClickListener {
    //文本单行展示  默认为单行居中展示
    private IMTextView singleTextTitle;
    //文本单行展示  副标题
    private IMTextView singleTextSubTitle;
    //文本多行展示 接收人头像
    private ImageView receiverImg;
    //展示接收人
    private IMTextView receiverName;
    //展示发送文本内容
    private IMTextView fileName;
    //展示发送内容图片
    private ImageView sendImg;
    //水平按钮 默认展示左右水平按钮
    private IMTextView btnLeft, btnRight;
    // 垂直按钮 上下排列
    private IMTextView btnTop, btnBottom;
    /**
     * Containers for the two button layouts; onCreate changes their visibility only when the model
     * asks for vertical buttons.
     */
    private LinearLayout btnVertical, btnHorizontal;

    /**
     * Only one of the two callbacks is set, depending on the constructor; the other stays null,
     * and the buttons that use it then only dismiss.
     */
    private MultiDialogCallback mCallback;
    private MultiDialogVerticalCallback mVerticalCallback;
    private MultiContentModel mModel;

    public IMKitMultiContentDialog(Context context, int theme, MultiContentModel model, MultiDialogCallback callback) {
        super(context, theme);
        // Back presses and outside touches cannot cancel this dialog, so the vertical callback's
        // onCancel runs only when cancel() is called in code.
        setCancelable(false);
        mCallback = callback;
        mModel = model;
    }

    public IMKitMultiContentDialog(Context context, int theme, MultiContentModel model, MultiDialogVerticalCallback verticalCallback) {
        super(context, theme);
        setCancelable(false);
        mVerticalCallback = verticalCallback;
        mModel = model;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_dialog_multi_content);
        View multiTextLayout = findViewById(R.id.dialog_multi_content);
        singleTextTitle = findViewById(R.id.dialog_text_title);
        singleTextSubTitle = findViewById(R.id.dialog_text_sub_title);
        // The two title views are looked up before this check, but with no model nothing is filled
        // and the dialog closes at once, skipping all button wiring.
        if (mModel == null) {
            dismiss();
            return;
        }

        if (mModel.isMultiLayout) {
            multiTextLayout.setVisibility(View.VISIBLE);
            singleTextTitle.setVisibility(View.GONE);
            singleTextSubTitle.setVisibility(View.GONE);

            receiverImg = findViewById(R.id.dialog_receiver_avatar);
            receiverName = findViewById(R.id.dialog_receiver_name);
            fileName = findViewById(R.id.dialog_send_file_name);
            sendImg = findViewById(R.id.dialog_send_img);
            // 展示接收人姓名
            receiverName.setText(mModel.receiverName);

            // The group flag only chooses which loader call shows the avatar; the same avatar
            // string is passed in both cases.
            if (mModel.isGroupChat) {
                IMImageLoaderUtil.displayGroupAvatar(mModel.avatar, receiverImg);
            } else {
                IMImageLoaderUtil.displayChatAvatar(mModel.avatar, receiverImg);
            }

            // 显示图片资源
            if (!TextUtils.isEmpty(mModel.contentImg)) {
                // A non-empty image takes precedence: the image is shown and the text line hidden,
                // so contentText is then ignored.
                sendImg.setVisibility(View.VISIBLE);
                IMImageLoaderUtil.displayCommonImg(mModel.contentImg, sendImg);
                fileName.setVisibility(View.GONE);
            } else {// 显示文本内容
                // Type comes first: a type of "File: " and a text of "a.pdf" show "File: a.pdf",
                // and a null part appears as the text null.
                fileName.setText(mModel.contentType + mModel.contentText);
            }
        } else {
            multiTextLayout.setVisibility(View.GONE);
            singleTextTitle.setVisibility(View.VISIBLE);
            singleTextTitle.setText(mModel.textTitle);
            // 副标题展示
            if (!TextUtils.isEmpty(mModel.textSubTitle)) {
                // The subtitle is a Spannable, so styled spans from the caller are kept when it is
                // set.
                singleTextSubTitle.setText(mModel.textSubTitle);
                singleTextSubTitle.setVisibility(View.VISIBLE);
            }
        }


        btnVertical = findViewById(R.id.btn_vertical);
        btnHorizontal = findViewById(R.id.btn_horizontal);
        if (mModel.btnVertical) {
            // 展示垂直按钮
            btnVertical.setVisibility(View.VISIBLE);
            btnHorizontal.setVisibility(View.GONE);
            btnTop = findViewById(R.id.button_top);
            // 展示上按钮
            if (!TextUtils.isEmpty(mModel.topText)) {
                // An empty text leaves whatever label the layout defines.
                btnTop.setText(mModel.topText);
            }

            btnBottom = findViewById(R.id.button_bottom);
            // 展示下按钮
            if (!TextUtils.isEmpty(mModel.bottomText)) {
                btnBottom.setText(mModel.bottomText);
            }

            // Only the buttons of the chosen layout get this dialog as their listener, so onClick
            // never sees the other pair.
            btnTop.setOnClickListener(this);
            btnBottom.setOnClickListener(this);
        } else {
            btnRight = findViewById(R.id.button_right);
            // 展示右按钮
            if (!TextUtils.isEmpty(mModel.rightText)) {
                btnRight.setText(mModel.rightText);
            }

            btnLeft = findViewById(R.id.button_left);
            // 展示左按钮
            if (!TextUtils.isEmpty(mModel.leftText)) {
                btnLeft.setText(mModel.leftText);
            }

            btnLeft.setOnClickListener(this);
            btnRight.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id; each branch calls its callback, if present, before dismissing,
        // so the callback runs while the dialog is still showing.
        if (view.getId() == R.id.button_left) {
            if (mCallback != null) {
                mCallback.onLeftClick();
            }
            this.dismiss();
        } else if (view.getId() == R.id.button_right) {
            if (mCallback != null) {
                mCallback.onRightClick();
            }
            this.dismiss();
        } else if (view.getId() == R.id.button_top) {
            if (mVerticalCallback != null) {
                mVerticalCallback.onTopClick();
            }
            this.dismiss();
        } else if (view.getId() == R.id.button_bottom) {
            if (mVerticalCallback != null) {
                mVerticalCallback.onBottomClick();
            }
            this.dismiss();
        }
    }

    /**
     * Button clicks close the dialog through dismiss(), which does not pass through here, so
     * onCancel reports only an explicit cancel.
     */
    @Override
    public void cancel() {
        super.cancel();
        if(mVerticalCallback != null){
            mVerticalCallback.onCancel();
        }
    }

    //对话框数据Model
    public static class MultiContentModel {
        //单文本row
        public String textTitle;
        public Spannable textSubTitle;
        //是否多行布局展示
        public boolean isMultiLayout;
        //头像
        public String avatar;
        //接收人
        public String receiverName;

        // 可以是消息类型 也可以是消息内容
        public String contentType;
        //消息文本内容 需要和类型拼接展示
        public String contentText;
        public String contentImg;

        //按钮布局  是否展示垂直按钮
        public boolean btnVertical;
        //垂直按钮
        public String topText;
        public String bottomText;
        //左右按钮
        public String leftText;
        public String rightText;

        //是否是群聊 用于展示群聊 组合图  用于单聊是或群聊样式展示
        public boolean isGroupChat;
    }

    /**
     * Used with the left/right layout, that is when btnVertical is false.
     */
    public interface MultiDialogCallback {
        void onLeftClick();

        void onRightClick();
    }

    /**
     * Used with the top/bottom layout; onCancel also fires from cancel().
     */
    public interface MultiDialogVerticalCallback {
        void onTopClick();

        void onBottomClick();

        void onCancel();
    }


}
