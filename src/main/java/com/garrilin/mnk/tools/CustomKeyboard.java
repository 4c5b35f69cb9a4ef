/*
 * Binds an in-app KeyboardView to one EditText in place of the system soft keyboard. The
 * constructor loads the key layout and sets the field's input type to none so the system keyboard
 * does not open. It also wires touch and focus listeners: a touch shows the custom keyboard and
 * hides any system keyboard, and losing focus hides the custom keyboard. Key presses arrive
 * through the listener callbacks, where onKey edits the field's text at the cursor; the other
 * callbacks do nothing.
 */
package com.garrilin.mnk.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garrilin.ytsmartopen.R;

/**
 * 自定义键盘
 */
public class CustomKeyboard implements KeyboardView.OnKeyboardActionListener {
    private final KeyboardView keyboardView;
    private final EditText editText;

    // 隐藏键盘的运行
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if(keyboardView == null) return;
            if(keyboardView.getVisibility() == View.VISIBLE) { // 如果键盘显示中
                keyboardView.setVisibility(View.GONE); // 将键盘变为隐藏
            }
        }
    };

    // 构造函数
    @SuppressLint("ClickableViewAccessibility")
    public CustomKeyboard(KeyboardView keyboardView, EditText editText) {
        this.keyboardView = keyboardView;
        this.editText = editText;
        // 创建键盘
        Keyboard keyboard = new Keyboard(editText.getContext(), R.xml.customer_key_board);
        // 为编辑框设置读写关闭，禁止弹出系统键盘
        editText.setInputType(InputType.TYPE_NULL);
        // 为键盘设置回调接口
        keyboardView.setOnKeyboardActionListener(this);
        // 为键盘设置键码
        keyboardView.setKeyboard(keyboard);
        // 设置可用
        keyboardView.setEnabled(true);
        // 关闭按键预览
        keyboardView.setPreviewEnabled(false);
        // 能够获取焦点以及在触摸时获取焦点
        keyboardView.setFocusableInTouchMode(true);
        // 为输入框绑定控制键盘显示的触屏事件
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CustomKeyboard.this.show();
                return false;
            }
        });
        // 为输入框绑定焦点改变监听器，失去焦点时隐藏自定义键盘
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // 键盘显示状态，并且输入框失去焦点则隐藏键盘
                if (!hasFocus && CustomKeyboard.this.isShowing()) {
                    CustomKeyboard.this.hide();
                }
            }
        });
    }

    // 隐藏键盘
    public void hide() {
        if(keyboardView == null) return;
        if (keyboardView.getVisibility() == View.VISIBLE) {
            keyboardView.setVisibility(View.GONE);
        }
    }

    // 键盘是否显示
    public boolean isShowing() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    // 显示键盘
    public void show() {
        // The system keyboard is hidden only when the view has a window token, which an unattached
        // view lacks.
        if(keyboardView == null) return;
        // 如果系统软键盘正在显示,则先隐藏掉(确保用户看不到系统软键盘)
        InputMethodManager ims = (InputMethodManager)keyboardView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder imsWindowToken = keyboardView.getWindowToken(); // 获取键盘所在的窗口
        // 系统软键盘已经显示,则隐藏系统软键盘
        if (ims.isActive() && imsWindowToken != null) {
            ims.hideSoftInputFromWindow(imsWindowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        int visibility = keyboardView.getVisibility();
        // 如果键盘处于隐藏或不可见状态，则为键盘设置为可见
        if (visibility == View.GONE || visibility == View.INVISIBLE){
            keyboardView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPress(int i) {

    }

    @Override
    public void onRelease(int i) {

    }

    // 添加或删除编辑框中的字符
    @Override
    public void onKey(int primaryCode, int[] ints) {
        // start is the cursor position that both delete and insert work from.
        Editable editable = editText.getText();
        int start = editText.getSelectionStart(); // 光标位置
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:  //删除按钮
                if (editable != null && editable.length() > 0) {
                    // Removes the one character before the cursor. It does nothing at position 0
                    // or on empty text.
                    if (start > 0) {
                        editable.delete(start - 1, start);
                    }
                }
                break;
            case Keyboard.KEYCODE_SHIFT: // 切换键，不处理
                break;
            // Hiding is posted to the keyboard view rather than done in place, so it runs after
            // this key callback returns.
            case -4: // 点击完成按钮，隐藏键盘
                keyboardView.post(hideRunnable);
                break;
            default:
                // Any other code is treated as a character code, so 65 inserts "A" at the cursor.
                editable.insert(start, Character.toString((char) primaryCode));
                break;
        }
    }

    @Override
    public void onText(CharSequence charSequence) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }
}
