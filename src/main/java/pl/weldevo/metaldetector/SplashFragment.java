package pl.weldevo.metaldetector;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Covers the main screen at start. Once, after SPLASH_MILLIS, it hands itself to
 * MainActivity.showFragment, which removes it and turns detection on.
 */
public class SplashFragment extends Fragment {
    static final long SPLASH_MILLIS = 1500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                ((MainActivity) requireActivity()).showFragment(this);
            }
        }, SPLASH_MILLIS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash, container, false);
    }
}
