// Stand-in for React Native's ReactActivity (minified D5.o_2): an AppCompatActivity that makes its delegate through z().
package D5;

import androidx.appcompat.app.AppCompatActivity;

public abstract class o_2 extends AppCompatActivity {
    private final s_2 delegate = z();

    protected abstract s_2 z();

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
