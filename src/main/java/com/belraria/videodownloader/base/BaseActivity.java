package com.belraria.videodownloader.base;

/**
 * Base of the screens that need no fragments; it starts them as BaseFragmentActivity does.
 */
public abstract class BaseActivity extends BaseFragmentActivity {
}
