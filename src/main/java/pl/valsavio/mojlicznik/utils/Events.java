/*
 * Groups small nested classes that are passed around as typed messages. Most carry no data, while
 * others hold one value, a flag or chart handle positions.
 */
package pl.valsavio.mojlicznik.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

import pl.valsavio.mojlicznik.utils.views.ValsavioChart;

public class Events {

    /**
     * classToLeft holds the class name passed at creation and cannot change afterwards.
     */
    public static class ClearStackEvent{
        private final String classToLeft;

        public ClearStackEvent(String classToLeft) {
            this.classToLeft = classToLeft;
        }

        public String getClassToLeft() {
            return classToLeft;
        }
    }

    public static class HideLoginProgress{}

    public static class SetTitleEvent{
        String title;

        public SetTitleEvent(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class HideProgress{}

    public static class ShowProgress{}

    public static class ProceedToMainPage{}

    /**
     * setAlertTab is public and mutable and starts false, while withProgress is fixed by the
     * constructor.
     */
    public static class ReloadUserData{
        public boolean setAlertTab = false;
        boolean withProgress = false;

        public ReloadUserData(boolean withProgress) {
            this.withProgress = withProgress;
        }

        public boolean isWithProgress() {
            return withProgress;
        }
    }

    /**
     * Its only state is an optional string set after creation, which stays null unless
     * setDummyField is called.
     */
    public static class ReloadChart{
        String dummyField;

        public String getDummyField() {
            return dummyField;
        }

        public void setDummyField(String dummyField) {
            this.dummyField = dummyField;
        }
    }

    public static class SendRegistrationToServer{
        String token;

        public SendRegistrationToServer(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    public static class ReloadChartForSimulator{}

    /**
     * Carries the current left and right snap wrappers and the list of left-handle snap positions.
     */
    public static class MarkersUpdated {
        ValsavioChart.Wrapper currentLeftSnap;
        ValsavioChart.Wrapper currentRightSnap;
        List<ValsavioChart.Wrapper> leftHandleSnapDimensions = new ArrayList<>();

        public MarkersUpdated(ValsavioChart.Wrapper currentLeftSnap, ValsavioChart.Wrapper currentRightSnap, List<ValsavioChart.Wrapper> leftHandleSnapDimensions) {
            this.currentLeftSnap = currentLeftSnap;
            this.currentRightSnap = currentRightSnap;
            // This replaces the empty list from the field initializer, so the field is null if the
            // caller passes null.
            this.leftHandleSnapDimensions = leftHandleSnapDimensions;
        }

        public ValsavioChart.Wrapper getCurrentLeftSnap() {
            return currentLeftSnap;
        }

        public ValsavioChart.Wrapper getCurrentRightSnap() {
            return currentRightSnap;
        }

        @Override
        public String toString() {
            // Reflection prints every field, including leftHandleSnapDimensions, which has no
            // getter.
            return ToStringBuilder.reflectionToString(this);
        }
    }

}
