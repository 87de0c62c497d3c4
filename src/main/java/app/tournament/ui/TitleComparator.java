/*
 * Orders list entries, maps with a "title" key, by String.compareTo on the title. Entries without
 * a title come first, and two untitled entries compare equal. The constructor ignores its
 * argument.
 */
package app.tournament.ui;

import java.util.Comparator;
import java.util.HashMap;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;

public class TitleComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        @SuppressWarnings("unchecked")
        HashMap<String,String> hm1 = (HashMap<String,String>)lhs;
        @SuppressWarnings("unchecked")
        HashMap<String,String> hm2 = (HashMap<String,String>)rhs;
        String title1 = hm1.get("title");
        String title2 = hm2.get("title");
        if (title1 == null && title2 == null) {
            return 0;
        } else if (title1 == null) {
            return -1;
        } else if (title2 == null) {
            return 1;
        } else {
            return title1.compareTo(title2);
        }
    }

    public TitleComparator(MainActivity act) {
    }
}
