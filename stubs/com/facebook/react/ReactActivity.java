// Stand-in for React Native's ReactActivity: an AppCompatActivity that makes its delegate through
// createReactActivityDelegate().
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {
    private final ReactActivityDelegate delegate = createReactActivityDelegate();

    protected abstract ReactActivityDelegate createReactActivityDelegate();

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }
}
