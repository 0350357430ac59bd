/*
 * Holds six string values, a semester number, a current modify date number, and two start/end date
 * pairs, set together by the constructor and read or replaced one at a time. Nothing is parsed or
 * checked, so each date keeps whatever format the caller passes, and null is stored as given.
 */
package com.velralix.velralix_abookn;

public class EditRuleClass
{
    private String sugang_semester_num;
    private String current_modify_date_num;
    private String modify_start_date;
    private String modify_end_date;
    private String modify_sugang_start_date;
    private String modify_sugang_end_date;

    /**
     * Arguments are stored in the same order as the fields are declared. Because all six are
     * String, swapping two date arguments compiles and goes unnoticed.
     */
    public EditRuleClass(String sugang_semester_num, String current_modify_date_num, String modify_start_date, String modify_end_date, String modify_sugang_start_date, String modify_sugang_end_date)
    {
        this.sugang_semester_num = sugang_semester_num;
        this.current_modify_date_num = current_modify_date_num;
        this.modify_start_date = modify_start_date;
        this.modify_end_date = modify_end_date;
        this.modify_sugang_start_date = modify_sugang_start_date;
        this.modify_sugang_end_date = modify_sugang_end_date;
    }
    public String getsugang_semester_num()    {        return sugang_semester_num;    }
    public String getcurrent_modify_date_num()    {        return current_modify_date_num;    }
    public String getmodify_start_date()    {        return modify_start_date;    }
    public String getmodify_end_date()    {        return modify_end_date;    }
    public String getmodify_sugang_start_date()    {        return modify_sugang_start_date;    }
    public String getmodify_sugang_end_date()    {        return modify_sugang_end_date;    }
    /**
     * Each setter replaces one field on its own, so nothing checks that a start date still
     * precedes its matching end date after a change.
     */
    public void setsugang_semester_num(String s     )    {        sugang_semester_num =  s;    }
    public void setcurrent_modify_date_num(String s     )    {        current_modify_date_num =  s;    }
    public void setmodify_start_date(String s     )    {        modify_start_date =  s;    }
    public void setmodify_end_date(String s     )    {        modify_end_date =  s;    }
    public void setmodify_sugang_start_date(String s     )    {        modify_sugang_start_date =  s;    }
    public void setmodify_sugang_end_date(String s     )    {        modify_sugang_end_date =  s;    }
}
