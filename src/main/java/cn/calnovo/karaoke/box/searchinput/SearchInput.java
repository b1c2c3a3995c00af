/*
 * Turns text changes of a TextView into debounced strings delivered to a callback on the Android
 * main thread. The pipeline subscribes in the constructor and stays active until dispose is
 * called.
 */
package cn.calnovo.karaoke.box.searchinput;

import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

public class SearchInput {

    //Receives the debounced input text
    public interface Callback2 extends Consumer<String> {

    }

    /**
     * skipWhile stops testing after its first false result, so this flag only affects the first
     * debounced value: an empty start text is dropped once, while a non-empty one passes, and
     * after that all text passes, including empty text.
     */
    private boolean firstEmpty = true;

    private TextView inputView;

    private Disposable subscription;

    public SearchInput(TextView inputView, long sleepTime, Callback2 callback) {
        this.inputView = inputView;
        // textChanges emits the current text on subscribe, so the first debounced value is the
        // initial content unless the user types within sleepTime.
        this.subscription = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(inputView)
                .debounce(sleepTime, TimeUnit.MILLISECONDS)//Emit only after the text stayed unchanged for sleepTime ms
                .skipWhile(new Predicate<CharSequence>() {
                    @Override
                    public boolean test(CharSequence charSequence) throws Exception {
                        //Skip the initial empty text once
                        if (firstEmpty && charSequence.toString().length() <= 0) {
                            firstEmpty = false;
                            return true;
                        }
                        return false;
                    }
                })
                .map(new Function<CharSequence, String>() {
                    @Override
                    public String apply(CharSequence charSequence) throws Exception {
                        return charSequence.toString();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);

    }

    public void dispose() {
        // Ends the subscription, after which the callback receives nothing more.
        subscription.dispose();
    }

}
