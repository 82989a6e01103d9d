package org.obrinix.metadb.dbutils;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds the session factory of MetaDB, built once from metadb.cfg.xml.
 */
public class HibernateUtil
{
    private static final SessionFactory sessionFactory = new Configuration().configure(
            "/metadb.cfg.xml").buildSessionFactory();

    public static SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }
}
