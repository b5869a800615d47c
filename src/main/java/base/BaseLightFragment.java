package base;

import androidx.fragment.app.Fragment;

/**
 * Base of the pages held by the control screen's pager.
 */
public class BaseLightFragment extends Fragment {
}
