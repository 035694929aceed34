package net.dorrilin.common;

/**
 * Base for screens built from fragments. The HoloEverywhere Activity under PLActivity is already
 * a support FragmentActivity, so this adds nothing to PLActivity: it gives such screens the same
 * analytics, action bar handling and helpers.
 */
public class PLFragmentActivity extends PLActivity
{
}
