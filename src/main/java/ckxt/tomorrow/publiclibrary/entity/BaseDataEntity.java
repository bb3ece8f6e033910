/*
 * Nested data tree: a list of periods, each holding its own subjects and grades. Every list starts
 * empty, so a reply that lacks one yields an empty list rather than null.
 */
package ckxt.tomorrow.publiclibrary.entity;

import java.util.ArrayList;

/**
 * 基础数据：学段，及各学段的学科和年级
 */
public class BaseDataEntity {

    public ArrayList<Period> periodList = new ArrayList<>();

    public static class Period {
        public String id;
        public String name;
        public ArrayList<Subject> subjectList = new ArrayList<>();
        public ArrayList<Grade> gradeList = new ArrayList<>();
    }

    public static class Subject {
        public String id;
        public String name;
    }

    public static class Grade {
        public String id;
        public String name;
    }
}
