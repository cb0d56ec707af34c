/*
 * Opens the Shot table of the project's geometry database as a closable window. The descriptor
 * methods give its class name as a string, a window title and a menu title. The database is taken
 * from the RefractionProject singleton at construction.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Windows.ApplicationFrames.WidgetDescriptor;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;
import com.BrasaLin.survey.RefractionProject;
import com.BrasaLin.survey.VolumeSource;

public class ShotTableWidget extends TableWrapperWidget implements WidgetDescriptor {

    @Override
    public String getClassName() {
        return "com.BrasaLin.Windows.Refraction.ShotTableWidget";
    }
    @Override
    public String getTitle() {
        return "Shot";
    }
    @Override
    public String getMenuTitle() {
        return "Shot table";
    }
    @Override
    public boolean isClosable() {
        return true;
    }

    public ShotTableWidget() {
        super(RefractionProject.getInstance().getGeometryDatabase(),"Shot", VolumeSource.Geometry);

    }

}
