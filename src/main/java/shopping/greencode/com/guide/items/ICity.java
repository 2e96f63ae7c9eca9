/*
 * A plain record of a city: its numeric id, its name and a Boolean check flag.
 */
package shopping.greencode.com.guide.items;

public class ICity {
    public long id;
    public String name;
    public Boolean check;

    public ICity(long _id, String _name, Boolean _check) {
        id = _id;
        name = _name;
        check = _check;
    }
}
