/*
 * Holds one named group of a good's parameters as an ordered list of name/value pairs. addParam
 * appends a two-element array, and getParam(q) returns the pair at its insertion index.
 */
package shopping.greencode.com.guide.items;

import java.util.ArrayList;

/**
 * Группа параметров товара: название группы и пары имя/значение
 */
public class IParam {
    String name;
    ArrayList<String[]> params = new ArrayList<String[]>();

    public IParam(String _name) {
        name = _name;
    }

    public void addParam(String _name, String _value) {
        params.add(new String[]{_name, _value});
    }

    public String getName() {
        return name;
    }

    public int getCountParam() {
        return params.size();
    }

    /**
     * [0] - имя, [1] - значение
     */
    public String[] getParam(int q) {
        return params.get(q);
    }
}
