/*
 * Hidden text field that forwards keyboard input to the server in one of two modes chosen by
 * setKeyBufferMode. Unbuffered, each text change sends its last character as a key message, and
 * the ClearThread wipes and hides the field after 3 s without keys. Buffered, text collects until
 * Enter sends it as one string, or until the ClearThread finds it unchanged for 3 s and sends it.
 * The field becomes visible on any text change and hides again when reset, and long text shrinks
 * step by step through mHandler.
 */
package com.cymeren.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cymeren.Container;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

public class KeyBufferTextView extends EditText {

    // These are also read by the ClearThread.
    private volatile boolean buffer = false;
    /**
     * Each view has its own ClearThread, started when the view is attached to a window. It ends
     * once the view is detached or another ClearThread has replaced it.
     */
    private volatile ClearThread clearThread = null;
    /**
     * Time of the last buffered text change, compared with the idle threshold by the ClearThread.
     */
    private volatile long lastBufferedTextChange;
    /**
     * Time of the last key sent unbuffered; starting at 0 means any leftover text counts as idle
     * at the first check.
     */
    private volatile long lastKeyEventNonBuffered = 0;
    private float keyBufferTextSize = 25;
    private int MSG_SET_SIZE = 1;


    public KeyBufferTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.WHITE);
        // The stored option only picks the initial input type; buffer still starts false until
        // setKeyBufferMode is called.
        final boolean keyBufferOption = Container.instance().getOptions().getBoolean("checkbox_key_buffer", false);
        if (keyBufferOption) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        } else {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        setTextSize(keyBufferTextSize);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only starts a thread when none is current, so repeated attaches without a detach share
        // one.
        if (clearThread == null) {
            clearThread = new ClearThread();
            new Thread(clearThread, "KeyHandler").start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the field lets the running ClearThread see it is no longer current and stop
        // after its current sleep.
        clearThread = null;
    }

    public boolean isBuffer() {
        return buffer;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false on every path but buffered Enter, so other keys are reported unconsumed even
        // after super handles them.
        boolean result = false;

        if (!buffer) {
            Log.d("KeyBufferTextView", "!buffer keyCode=" + keyCode);
            // The text change caused by the delete key is skipped, so it is not sent as a
            // character. An empty field has no change to skip.
            if (KeyEvent.KEYCODE_DEL == keyCode && getText().length() != 0)
                ignoreChange = true;
            super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter on an empty buffer is still sent, as a plain ENTER key message.
            if (getText().toString().length() > 0)
                sendBufferToServer();
            else
                Container.instance().getCommService().sendData(
                        MessageFactory.createKeyMessage(
                                "-1",
                                "ENTER"
                        )
                );

            result = true;
        } else {
            // Records whether the field held text before this key; read through
            // doNotSendBackspace().
            doNotSendBackspace = buffer && getText().length() != 0;
            super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Sends the whole text as one string message, then clears and hides the field.
     */
    private void sendBufferToServer() {
        Container.instance().getCommService().sendData(MessageFactory.createKeyStringMessage(getText().toString()));
        resetBufferText();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        // Each scroll change with text present queues one shrink step.
        if (!getText().toString().equals(""))
            mHandler.sendEmptyMessage(MSG_SET_SIZE);
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {

        if (getVisibility() == View.GONE)
            setVisibility(View.VISIBLE);

        if (!buffer) {
            if (ignoreChange) {
                ignoreChange = false;
                return;
            }

            onTextChangedNoBuffer(text);
        } else {
            // Buffered changes are not sent here; only their time is noted for the ClearThread.
            lastBufferedTextChange = System.currentTimeMillis();
        }
    }

    private void resetBufferText() {
        // setText triggers onTextChanged, which makes the field visible, so the hide must follow
        // it.
        setText("");
        setVisibility(View.GONE);
        keyBufferTextSize = 25;
        setTextSize(keyBufferTextSize);
    }


    /**
     * Holds the class lock also taken by the ClearThread, so a clear check and a key send do not
     * overlap.
     */
    private void onTextChangedNoBuffer(CharSequence text) {
        synchronized (KeyBufferTextView.class) {
            String textFromField = getText().toString();
            if (textFromField.length() <= 0)
                return;

            String keyToSend = getKeyToSend(text);
            if (keyToSend == null)
                return;

            // A typed newline is not sent; it clears and hides the field.
            if (keyToSend.equals("\n"))
                resetBufferText();
            else {
                Container.instance().getCommService().sendData(
                        MessageFactory.createKeyMessage(
                                "-1",
                                keyToSend
                        )
                );
                KeyBufferTextView.last = textFromField;
            }

            lastKeyEventNonBuffered = System.currentTimeMillis();
        }
    }

    static String last = "";

    private String getKeyToSend(CharSequence text){
        // Returns the final character: for "abc" it is "c".
        return text.toString().substring(text.length()-1, text.length());
    }


    public void setKeyBufferMode(boolean keyBufferMode) {
        buffer = keyBufferMode;
        // Clearing on each switch keeps leftover input of one mode out of the other; the resulting
        // empty change sends nothing in either mode but still makes the field visible.
        setText("");
        if (!buffer) {
            lastNonBufferedTextLength = 0;
            doNotSendBackspace = false;
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    }


    // shrinks the text step by step until it fits, then scrolls horizontally
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that constructed the view, since the Handler is
            // created without one.
            if (msg.what == MSG_SET_SIZE) {
                // Starting from 25, 26 steps of 0.5 bring the size to 12; the next message turns
                // on horizontal scrolling instead.
                if (keyBufferTextSize > 12) {
                    keyBufferTextSize -= 0.5;
                    setTextSize(keyBufferTextSize);
                } else {
                    setHorizontallyScrolling(true);
                }
            }

        }

    };

    private boolean ignoreChange = false;


    int lastNonBufferedTextLength = 0;
    private boolean doNotSendBackspace = false;

    public boolean doNotSendBackspace() {
        return doNotSendBackspace;
    }

    // clears stale unbuffered text and sends idle buffered text to the server
    class ClearThread implements Runnable {

        /**
         * Used both as the sleep between checks and as the idle limit, so text can wait between 3
         * and 6 s after its last change before it is cleared or sent.
         */
        private static final long CLEAR_TEXT_THRESHOLD = 3000;

        public void run() {
            while (clearThread == this) {

                try {
                    Thread.sleep(CLEAR_TEXT_THRESHOLD);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!buffer) {

                    synchronized (KeyBufferTextView.class) {
                        if (getText().length() == 0)
                            continue;

                        if (System.currentTimeMillis() - lastKeyEventNonBuffered > CLEAR_TEXT_THRESHOLD) {
                            Container.instance().getMasterHandler().post(
                                    new Runnable() {
                                        public void run() {
                                            synchronized (KeyBufferTextView.class) {
                                                // The worker's test is repeated here, so a key typed
                                                // after the post keeps its text.
                                                if (getText().length() != 0 &&
                                                        System.currentTimeMillis() - lastKeyEventNonBuffered > CLEAR_TEXT_THRESHOLD) {
                                                    resetBufferText();
                                                    lastNonBufferedTextLength = 0;
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }
                    continue;
                }

                // Whitespace-only text is never sent on idle.
                if (buffer && getText().toString().trim().length() != 0 && System.currentTimeMillis() - lastBufferedTextChange > CLEAR_TEXT_THRESHOLD) {
                    Container.instance().getMasterHandler().post(
                            new Runnable() {
                                public void run() {
                                    // Checked again on the UI thread, because the text may change
                                    // or be sent between posting and running.
                                    if (buffer && getText().toString().trim().length() != 0 && System.currentTimeMillis() - lastBufferedTextChange > CLEAR_TEXT_THRESHOLD)
                                        sendBufferToServer();
                                }
                            }
                    );
                }
            }
        }
    }


}
