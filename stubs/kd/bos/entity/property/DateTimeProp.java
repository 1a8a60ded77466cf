// Stand-in for the platform class kd.bos.entity.property.DateTimeProp: a date-time field (also a DateProp).
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {

    public DateTimeProp(String name) {
        super(name);
    }
}
